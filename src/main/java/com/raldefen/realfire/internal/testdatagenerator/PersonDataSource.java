/*
 * Generates one fake person per refresh: first and last name, full name, title, an email built
 * from the names, salutation and department. The username equals the email. The getters from
 * forField read the current map, and the constructor already performs one refresh.
 */
package com.raldefen.realfire.internal.testdatagenerator;

import com.github.javafaker.Internet;
import com.github.javafaker.Name;
import com.github.javafaker.Team;

import java.util.HashMap;
import java.util.Map;

public class PersonDataSource implements FakeDataSource {

	/**
	 * Records every email handed out while unique is set.
	 */
	private Map<String, String> usedEmails = new HashMap<>();
	private Name name;
	private Team team;
	private Internet internet;
	private Map<String, Object> values;
	private boolean unique = false; // when set, generated emails are never repeated

	public PersonDataSource() {
		this(null);
	}

	public PersonDataSource(String lang) {
		this.name = FakerFactory.create(lang).name();
		this.team = FakerFactory.create(lang).team();
		this.internet = FakerFactory.create(lang).internet();
		refresh();
	}

	@Override
	public void refresh() {
		values = new HashMap<>();
		String firstName;
		String lastName;
		String email;
		// The email is first.last@domain, lowercased. With unique set, the loop redraws names
		// until an unused email appears; otherwise it keeps the first draw.
		do {
			firstName = name.firstName();
			lastName = name.lastName();
			email = (firstName + "." + lastName + "@" + internet.domainName()).toLowerCase();
			if (!unique) {
				break;
			}
			if (!usedEmails.containsKey(email)) {
				usedEmails.put(email, email);
				break;
			}
		} while (true);

		values.put("firstName", firstName);
		values.put("lastName", lastName);
		values.put("name", firstName + " " + lastName);
		values.put("title", name.title());

		values.put("username", email);
		values.put("email", email);
		values.put("salutation", name.prefix());
		values.put("department", team.name());
	}

	@Override
	public ValueGenerator forField(String fieldName) {
		return () -> values.get(fieldName);
	}
}
