package ru.tehkode.permissions;

/** Stand-in for a PermissionsEx user (stubs/, not the real one). */
public class PermissionUser {
	private final PermissionManager manager;
	private final String identifier;
	private final String name;

	PermissionUser(PermissionManager manager, String identifier, String name) {
		this.manager = manager;
		this.identifier = identifier;
		this.name = name;
	}

	/** Its options.name, else the identifier. */
	public String getName() {
		return name != null ? name : identifier;
	}

	public String getIdentifier() {
		return identifier;
	}

	/** Deletes the user and saves the file. */
	public void remove() {
		manager.remove(identifier);
	}
}
