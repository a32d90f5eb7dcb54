/*
 * Singleton SWT transfer type with one type name and id, registered when the class loads, so a
 * widget can offer or accept it; it carries no data.
 */
package com.raldefen.realfire.internal.common.datatable;

import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;

/**
 *
 * A transfer that doesn't do anything
 */
public class DatatableTransfer extends Transfer {
	public static final DatatableTransfer INSTANCE = new DatatableTransfer();
	/**
	 * INSTANCE must stay declared above this line: static fields initialise in order, and the name
	 * uses its hash code together with the load time.
	 */
	private static final String typeName = "DatatableTransfer:" + System.currentTimeMillis() + ":" + INSTANCE.hashCode();
	private static final int typeId = registerType(typeName);

	private DatatableTransfer() {
	}

	@Override
	public TransferData[] getSupportedTypes() {
		int[] types = getTypeIds();
		TransferData[] data = new TransferData[types.length];
		for (int i = 0; i < types.length; i++) {
			data[i] = new TransferData();
			data[i].type = types[i];
		}
		return data;
	}

	@Override
	public boolean isSupportedType(TransferData transferData) {
		if (transferData == null) {
			return false;
		}
		int[] types = getTypeIds();
		for (int i = 0; i < types.length; i++) {
			if (transferData.type == types[i]) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected int[] getTypeIds() {
		return new int[] { typeId };
	}

	@Override
	protected String[] getTypeNames() {
		return new String[] { typeName };
	}

	@Override
	protected void javaToNative(Object object, TransferData transferData) {
	}

	/**
	 * Reading always yields null, so a drop of this type delivers no object.
	 */
	@Override
	protected Object nativeToJava(TransferData transferData) {
		return null;
	}
}
