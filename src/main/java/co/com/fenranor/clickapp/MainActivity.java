/*
 * Login screen and entry point. It collects an email and a numeric id, checks them, runs
 * LoginTask, and on success stores the returned email, id and token in the private login_info file
 * that every background task reads before its request. If that file exists when the activity is
 * created, it moves straight to TemasActivity. Coming back to it after it was stopped deletes the
 * file, so the next launch shows the form again. LoginTask results arrive through
 * asyncLoginResponse, which separates a network failure ("NOCONNECT"), a refusal (null) and a JSON
 * success.
 */
package co.com.fenranor.clickapp;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements AsyncLoginResponse, View.OnKeyListener{

    /**
     * Intent extra keys shared between activities. In this class only EMAIL, EMPRESARIO_ID,
     * LOGIN_FIRST and IS_FIRST_APPEARANCE are used.
     */
    public final static String EXTRA_MESSAGE = "co.com.fenranor.clickapp.EXTRA_MESSAGE";
    public final static String JSON_DATA = "co.com.fenranor.clickapp.JSON_DATA";
    public final static String EMAIL = "co.com.fenranor.clickapp.EMAIL";
    public final static String EMPRESARIO_ID = "co.com.fenranor.clickapp.EMPRESARIO_ID";
    public final static String TEMA_ID = "co.com.fenranor.clickapp.TEMA_ID";
    public final static String IS_FIRST_APPEARANCE = "co.com.fenranor.clickapp.IS_FIRST_APPEARANCE";
    public final static String LOGIN_FIRST = "co.com.fenranor.clickapp.LOGIN_FIRST";
    public final static String ORIENTATION = "co.com.fenranor.clickapp.ORIENTATION";
    public final static String RECURSO_ID = "co.com.fenranor.clickapp.RECURSO_ID";

    /**
     * Host name only. Callers prepend the scheme: https for the API tasks and http for the privacy
     * policy link.
     */
    public final static String SERVER_URL = "resources-portal.example";

    /**
     * Last known email and id, used to fill the form. They are empty until an Intent extra or
     * onRestart supplies them.
     */
    String savedEmail = "";
    String savedEmpresarioId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        Intent intentOut = getIntent();
        String intentEmail = intentOut.getStringExtra(EMAIL);
        String intentEmpresarioId = intentOut.getStringExtra(EMPRESARIO_ID);
        String intentLoginFirst = intentOut.getStringExtra(LOGIN_FIRST);

        Log.d("intEmail", intentEmail == null ? "null" : intentEmail);
        Log.d("intEmpid", intentEmpresarioId == null ? "null" : intentEmpresarioId);

        // A missing extra keeps the current value, which is empty on a fresh instance.
        savedEmail = intentEmail == null ? savedEmail : intentEmail;
        savedEmpresarioId = intentEmpresarioId == null ? savedEmpresarioId : intentEmpresarioId;

        EditText email_edit_text = (EditText) findViewById(R.id.editText);
        EditText empresario_id_edit_text = (EditText) findViewById(R.id.editText2);

        email_edit_text.setText(savedEmail);
        empresario_id_edit_text.setText(savedEmpresarioId);

        email_edit_text.setOnKeyListener(this);
        empresario_id_edit_text.setOnKeyListener(this);

        TextView tvPP =  (TextView) findViewById(R.id.textViewpp);

        tvPP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://"+SERVER_URL+"/privacy_policy.html"));
                startActivity(browserIntent);
            }
        });

        // Any LOGIN_FIRST text becomes the message of a dialog that can only be dismissed.
        if(intentLoginFirst != null){
            AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();

            alertDialog.setTitle("Inicia sesión");
            alertDialog.setMessage(intentLoginFirst);
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            alertDialog.show();
        }

        Log.i("inicia","ok");

        // A saved login skips straight to the topics screen
        try{
            String FILENAME = "login_info";

            // When the file is missing, FileNotFoundException is thrown and the form stays on
            // screen.
            FileInputStream fis = openFileInput(FILENAME);

            DataInputStream in = new DataInputStream(fis);
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            String email = br.readLine();
            br.readLine();
            String empresario_id = br.readLine();
            br.readLine();
            String token = br.readLine();

            in.close();

            Log.i("email", email);
            Log.i("empresario_id", empresario_id);
            // Only whether a token exists is logged. A file with fewer than five lines leaves
            // these values null, and the exception that follows is caught below, so no navigation
            // happens.
            Log.i("token", token.isEmpty() ? "" : "****");

            Intent intent = new Intent(MainActivity.this, TemasActivity.class);
            startActivity(intent);

        } catch (FileNotFoundException e) {
            Log.i("LoginInfo", "File not found");
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Hands this activity to Manager's shared instance every time it comes to the front.
        Manager.getInstance().setActualContext(this);
    }

    @Override
    public void onRestart(){
        // Runs when the activity returns after being stopped. The stored email and id are read
        // into the fields first and the file is deleted afterwards, so the read has to come first.
        // After the delete, background tasks find no login file and return "NOCONNECT".
        super.onRestart();

        Log.i("restart","ok");

        String FILENAME = "login_info";
        FileInputStream fis;

        try {
            fis = openFileInput(FILENAME);
            DataInputStream din = new DataInputStream(fis);

            BufferedReader br = new BufferedReader(new InputStreamReader(din));

            savedEmail = br.readLine();
            br.readLine();
            savedEmpresarioId = br.readLine();
            br.readLine();
            // Reads the token line, but its value is not kept.
            br.readLine();

            din.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        File dir = getFilesDir();
        File file = new File(dir, "login_info");
        // delete returns false without throwing when the file is already gone.
        file.delete();
    }

    /** Validates the entered email and id and starts the login */
    public void loadTemas(View view) {
        // Checks run in order: empty fields, then the email pattern, then the id as a number.
        // LoginTask starts only when all three pass.
        try {
            EditText email_edit_text = (EditText) findViewById(R.id.editText);
            // The email is trimmed but the id is not, so " 12" with a leading space fails to parse
            // and shows the invalid-information dialog.
            String email = email_edit_text.getText().toString().trim();

            EditText empresario_id_edit_text = (EditText) findViewById(R.id.editText2);
            String empresario_id_str = empresario_id_edit_text.getText().toString();

            String emailPattern = "[a-zA-Z0-9._-]+@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)+";

            if(email.length() == 0 || empresario_id_str.length() == 0){
                AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();

                alertDialog.setTitle("Datos inválidos");
                alertDialog.setMessage("Debes introducir correo electrónico y contraseña");
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                alertDialog.show();
            }
            else if(!email.matches(emailPattern)){
                AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();

                alertDialog.setTitle("Email inválido");
                alertDialog.setMessage("El correo electrónico introducido no es válido");
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                alertDialog.show();
            }else{
                TextView textView = (TextView) findViewById(R.id.textView2);
                // Set before parsing, so the NumberFormatException handler clears this text again.
                textView.setText("Cargando...");

                // Accepts digits with an optional sign within long range, so "0042" gives 42.
                // Input like "12a", or a value above 9223372036854775807, throws
                // NumberFormatException.
                Long empresario_id = Long.parseLong(empresario_id_str);

                LoginTask login = new LoginTask(email,empresario_id);
                // The result comes back to this activity through asyncLoginResponse.
                login.delegate = this;

                login.execute();
            }

        } catch (NumberFormatException e) {
            TextView textView = (TextView) findViewById(R.id.textView2);
            textView.setText("");

            AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();

            alertDialog.setTitle("Información inválida");
            alertDialog.setMessage("Por favor verifica la información e intenta de nuevo.");
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            alertDialog.show();
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives LoginTask's result on the main thread and picks a dialog or the success path. The
     * status text is cleared after every branch that does not throw.
     */
    @Override
    public void asyncLoginResponse(String output){

        try {
            // "NOCONNECT" is the marker the tasks return on network or file errors.
            if(output == "NOCONNECT"){
                AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();

                alertDialog.setTitle("Error de conexión");
                alertDialog.setMessage("Por favor verifica tu conexión a internet e intenta de nuevo");
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                alertDialog.show();
            }
            else if(output == null){
                // null stands for a non-200 answer or an unexpected error inside the task.
                AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();

                alertDialog.setTitle("Datos inválidos");
                alertDialog.setMessage("Por favor verifica la información e intenta de nuevo");
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                alertDialog.show();
            }
            else{
                // Requires email, a numeric empresario_id and token. A missing key or non-JSON
                // text throws JSONException, which reruns this method with null to show the
                // invalid-data dialog.
                JSONObject loginInfo = new JSONObject(output);
                String email = loginInfo.getString("email") + "\n\r";
                String empresario_id = String.valueOf(loginInfo.getLong("empresario_id")) + "\n\r";
                String token = loginInfo.getString("token") + "\n\r";

                Log.i("FUNCIONA", "ok");
                Log.i("email", email);

                EditText empresario_id_edit_text = (EditText) findViewById(R.id.editText2);
                // Only the id field is cleared; the email stays for the next login.
                empresario_id_edit_text.setText("");

                Intent intent = new Intent(MainActivity.this, TemasActivity.class);
                // TemasActivity gets IS_FIRST_APPEARANCE set to "yes" only on this path, not when
                // onCreate skips ahead with a saved login.
                intent.putExtra(IS_FIRST_APPEARANCE, "yes");
                startActivity(intent);

                // Each value ends in "\n\r", so readers skip a blank line between values
                String FILENAME = "login_info";
                // MODE_PRIVATE replaces any earlier file, so these three values become its whole
                // content.
                FileOutputStream fos = openFileOutput(FILENAME, Context.MODE_PRIVATE);
                fos.write(email.getBytes());
                fos.write(empresario_id.getBytes());
                fos.write(token.getBytes());
                fos.close();
            }

            TextView textView = (TextView) findViewById(R.id.textView2);
            textView.setText("");
        } catch (JSONException e){
            e.printStackTrace();
            // Reuses the null branch, which parses nothing, so the recursion happens only once.
            asyncLoginResponse(null);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        ((EditText) findViewById(R.id.editText)).getText().toString().trim().length();
        ((EditText) findViewById(R.id.editText2)).getText().toString().length();
        return false;
    }
}
