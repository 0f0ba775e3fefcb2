package androidx.appcompat.widget;

public class c_2 {
	public static int a(int a, int b, int c, int d) {
		return a + b + c + d;
	}
}
