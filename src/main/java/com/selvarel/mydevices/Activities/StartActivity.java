/*
 * Launcher that decides whether sign-in is needed. With a current FirebaseAuth user it forwards to
 * MainActivity at once, without inflating a layout; otherwise it shows the email and password
 * form. The sign-in button checks that both fields are filled, then signs in with Firebase and
 * forwards the same way on success. On failure it shows a toast and leaves the form as it was.
 */
package com.selvarel.mydevices.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.selvarel.mydevices.R;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;

/**
 * Launcher and sign-in screen. A signed-in user goes straight on to MainActivity.
 */
public class StartActivity extends AppCompatActivity {

    /**
     * Kept as a field because the button handler uses it after onCreate has returned.
     */
    FirebaseAuth firebaseAuth;
    EditText email, password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        firebaseAuth = FirebaseAuth.getInstance();
        if (firebaseAuth.getCurrentUser() != null) {
            openMain();
            // Returning before setContentView means the form and its listener are never set up on
            // this path.
            return;
        }
        setContentView(R.layout.activity_start);
        email = findViewById(R.id.start_email);
        password = findViewById(R.id.start_password);
        findViewById(R.id.start_sign_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String emailText = email.getText().toString();
                String passwordText = password.getText().toString();
                // Text is compared exactly as typed, so input made only of spaces passes this
                // check and goes on to Firebase.
                if (emailText.equals("") || passwordText.equals("")) {
                    Toast.makeText(StartActivity.this, "Введите почту и пароль!", Toast.LENGTH_LONG).show();
                } else {
                    // The result arrives later in onComplete, after onClick has returned.
                    firebaseAuth.signInWithEmailAndPassword(emailText, passwordText).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {
                            // Every kind of failure gives the same toast, because the Task's
                            // exception is not read.
                            if (task.isSuccessful())
                                openMain();
                            else
                                Toast.makeText(StartActivity.this, "Не удалось войти", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });
    }

    private void openMain() {
        startActivity(new Intent(this, MainActivity.class));
        // finish takes this screen off the back stack, so Back from MainActivity does not return
        // to the sign-in form.
        finish();
    }
}
