/*
 * Stand-in for the cloud providers' web sign-in pages (the OAuth "authorize" page a browser would
 * show; the providers' sign-in services can't be had here). One plain page for all of them: it shows
 * the address it signs in at and an account field; "Allow" posts the account there (to the
 * provider's stand-in server, see web.api.ApiServer), which issues a token. The account and its
 * token go back as the activity result and are kept under the state the handler asked with, where
 * the handler collects them (takeResult) when the page connects again.
 */
package web.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class WebSignInActivity extends Activity {
    public static final String EXTRA_STATE = "state";
    public static final String EXTRA_ACCOUNT = "account";
    public static final String EXTRA_TOKEN = "access_token";
    private static final Map<String, String[]> results = new HashMap<>();

    private EditText account;
    private TextView message;

    /** The sign-in page of address (the provider's authorize address); state names the asking account. */
    public static Intent newIntent(Context context, String address, String state) {
        return new Intent(context, WebSignInActivity.class).setData(Uri.parse(address)).putExtra(EXTRA_STATE, state);
    }

    /** {account, token} of a sign-in finished for state, handed out once; null when there is none. */
    public static synchronized String[] takeResult(String state) {
        return results.remove(state);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(32, 32, 32, 32);
        TextView title = new TextView(this);
        title.setText("Sign in at " + getIntent().getData().getAuthority());
        account = new EditText(this);
        account.setId(android.R.id.edit);
        account.setHint("Account");
        Button allow = new Button(this);
        allow.setId(android.R.id.button1);
        allow.setText("Allow");
        allow.setOnClickListener(v -> signIn(account.getText().toString().trim()));
        message = new TextView(this);
        page.addView(title);
        page.addView(account);
        page.addView(allow);
        page.addView(message);
        setContentView(page);
    }

    private void signIn(String name) {
        final String state = getIntent().getStringExtra(EXTRA_STATE);
        new Thread(() -> {
            try {
                String token = requestToken(name, state);
                runOnUiThread(() -> {
                    synchronized (WebSignInActivity.class) {
                        results.put(state, new String[]{name, token});
                    }
                    setResult(RESULT_OK, new Intent().putExtra(EXTRA_ACCOUNT, name).putExtra(EXTRA_TOKEN, token)
                            .putExtra(EXTRA_STATE, state));
                    finish();
                });
            } catch (Exception e) {
                runOnUiThread(() -> message.setText(e.getMessage()));
            }
        }).start();
    }

    private String requestToken(String name, String state) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(getIntent().getDataString()).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(("response_type=token&account=" + URLEncoder.encode(name, "UTF-8")
                    + "&state=" + URLEncoder.encode(state, "UTF-8")).getBytes("UTF-8"));
        }
        int status = c.getResponseCode();
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; in != null && (n = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        if (status != 200) {
            throw new Exception("Sign-in refused (" + status + ")");
        }
        return new JSONObject(body.toString("UTF-8")).getString(EXTRA_TOKEN);
    }
}
