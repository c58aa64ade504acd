/*
 * Checks the login screen as soon as the app launches. It shows the bank's name, a contact e-mail
 * and a logo with an image set. Tapping login with both fields empty raises a toast asking for the
 * mobile number and password. Tapping the forgot-password text puts a message about contacting a
 * branch in the message view.
 */
package com.belrofen.bankmill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {

	@Test
	public void loginScreenShowsTheBankAndAnswersEmptyLoginAndForgotPassword() throws Exception {
		AppHarness app = new AppHarness();
		app.launch();
		assertTrue(app.texts().contains("BankMill Co-operative Bank"));
		assertTrue(app.texts().contains("care@bankmill.example"));
		assertNotNull(((ImageView) app.view("logo")).getDrawable());

		app.tap("btnLogin");
		assertEquals("Please enter mobile number/password", ShadowToast.getTextOfLatestToast());

		app.tap("txtForgotPassword");
		assertEquals("Please contact your nearest branch.", ((TextView) app.view("txtMessage")).getText().toString());
	}
}
