package org.eclipse.jdt.internal.jarinjarloader;

final class a {
	String a;
	String[] a_2;

	private a() {
	}

	a(byte b) {
		this();
	}
}
