package com.earth2me.essentials;

import java.io.File;

/** Stand-in for an Essentials user (stubs/, not the real one). */
public class User {
	private final File userdata;

	User(File userdata) {
		this.userdata = userdata;
	}

	/** Deletes the user's data file. */
	public void cleanup() {
		userdata.delete();
	}
}
