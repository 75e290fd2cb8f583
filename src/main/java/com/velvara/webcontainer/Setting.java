/*
 * Screen for editing the target URL. It fills the text box from the incoming "url" extra. Pressing
 * OK, or tapping a text view, returns that text under "url" with RESULT_OK and closes the screen.
 */
package com.velvara.webcontainer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class Setting extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        final EditText txtUrl = findViewById(R.id.txtUrl);
        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        txtUrl.setText(url);

        Button btnOk = findViewById(R.id.btnOk);
        btnOk.setOnClickListener(v ->  {
            String newUrl = txtUrl.getText().toString();
            Intent data = new Intent();
            data.putExtra("url", newUrl);
            setResult(RESULT_OK, data);
            finish();
        });
    }

    /**
     * Returns the tapped view's own text as the URL, so the view must be a TextView or the cast
     * fails.
     */
    public void txtvClick(View view) {
        String url = ((TextView) view).getText().toString();
        Intent data = new Intent();
        data.putExtra("url", url);
        setResult(Activity.RESULT_OK, data);
        finish();
    }
}
