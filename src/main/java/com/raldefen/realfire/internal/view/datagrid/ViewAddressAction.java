/*
 * Menu action that parses JSON address text, joins its street, city, state, country and postal
 * code values with spaces, and opens a map search URL for the result. Input that parses to null or
 * has only blank parts opens nothing.
 */
package com.raldefen.realfire.internal.view.datagrid;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.util.Map;

import org.eclipse.jface.action.Action;

public class ViewAddressAction extends Action {

	/**
	 * JSON object text, parsed only when the action runs.
	 */
	private String address;
	
	public ViewAddressAction(String address) {
		super("View in Google Maps");
		this.address = address;
	}

	@Override
	public void run() {
		
		System.out.println("Json converting address " + this.address + " as " 
				+ JsonMapper.INSTANCE.toObject(address));
		
		Map<String, Object> addressMap = JsonMapper.INSTANCE.toObject(address);
		if(addressMap == null) {
			return;
		}
		
		StringBuilder sb = new StringBuilder();
		// Fixed order; for example {"city":"Oslo","country":"Norway"} builds "Oslo Norway " before
		// trimming.
		appendAddressPart(addressMap, "street", sb);
		appendAddressPart(addressMap, "city", sb);
		appendAddressPart(addressMap, "state", sb);
		appendAddressPart(addressMap, "country", sb);
		appendAddressPart(addressMap, "postalCode", sb);
		
		if(!sb.toString().trim().isEmpty()) {
			UiUtils.openUrl("https://www.google.com/maps?q=" + sb.toString().trim());
		}
	}

	private void appendAddressPart(Map<String, Object> addressMap, String fieldName, StringBuilder sb) {
		// Each present field must hold a string; missing or blank ones are skipped, so no double
		// spaces appear.
		String value = (String) addressMap.get(fieldName);
		if(Dtils.isNotBlank(value)) {
			sb.append(value).append(" ");
		}
	}

}
