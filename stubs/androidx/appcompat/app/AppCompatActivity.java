// Stand-in for androidx.appcompat, which is not served here: a plain Activity, nothing more.
package androidx.appcompat.app;

public class AppCompatActivity extends android.app.Activity {
}
