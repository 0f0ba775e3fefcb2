package androidx.appcompat.app;

public class j_2 {
	public static StringBuilder a(String s) {
		return new StringBuilder(s);
	}
}
