/*
 * Logs in with a URL built from the two fields alone; the null context keeps GetTask from
 * appending a saved session.
 */
package co.com.fenranor.clickapp;

/**
 * Logs in with the email and the empresario id; the reply is {email, empresario_id, token}.
 */
public class LoginTask extends GetTask {

    public LoginTask(String email, Long empresario_id) {
        super(null, "https://" + MainActivity.SERVER_URL + "/login.json?email=" + email
                + "&empresario_id=" + empresario_id);
    }
}
