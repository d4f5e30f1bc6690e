/*
 * Starts the service's web login at once on creation, passing the app's service name and secret
 * with request code 1, and wires a login button that relaunches the same screen. onActivityResult
 * checks only the result code: success opens the intro screen, error shows the returned message as
 * a toast, and any other code is ignored.
 */
package app.lorranor.mobile.lorranor;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import kr.co.pelvetro.myhealth.v1.view.MyHealthActivity;
import kr.co.pelvetro.myhealth.v1.view.MyHealthWebActivity;

public class LoginActivity extends AppCompatActivity {

    Button mLoginButton = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // call for my health login
        Intent intent = new Intent(getApplicationContext(), MyHealthWebActivity.class);
        intent.putExtra(MyHealthActivity.SERVICE_NAME, MyHealthApplication.MY_SERVICE_NAME);
        intent.putExtra(MyHealthActivity.SERVICE_SECRET, MyHealthApplication.MY_SERVICE_SECRET);
        // Launching here shows login before any tap; the button below repeats the same launch so
        // the user can retry after an error or cancel.
        startActivityForResult(intent, 1);

        updateView();
    }

    private void updateView() {
        // LOGIN button
        mLoginButton = findViewById(R.id.loginButton);
        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), MyHealthWebActivity.class);
                intent.putExtra(MyHealthActivity.SERVICE_NAME, MyHealthApplication.MY_SERVICE_NAME);
                intent.putExtra(MyHealthActivity.SERVICE_SECRET, MyHealthApplication.MY_SERVICE_SECRET);
                startActivityForResult(intent, 1);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // This activity is not finished, so it stays beneath IntroduceActivity on the back stack.
        if (resultCode == MyHealthActivity.SUCCESS_CODE) {
            startActivity(new Intent(getApplicationContext(), IntroduceActivity.class));
        }
        else if (resultCode == MyHealthActivity.ERROR_CODE) {
            // The error text comes back in the result Intent's extra under ERROR_MESSAGE_KEY.
            String error = data.getStringExtra(MyHealthActivity.ERROR_MESSAGE_KEY);
            Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
        }
    }
}
