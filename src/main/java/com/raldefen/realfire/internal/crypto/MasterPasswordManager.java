/*
 * Holds the single process-wide cipher, keyed by the master password, that encrypts and decrypts
 * saved secrets. A random salt and an encrypted copy of a fixed verification text are stored in
 * SettingsService, and a candidate password is accepted when it decrypts that copy back to the
 * text. Because cipher starts null, one of unlock, setMasterPassword or applyPassword must succeed
 * before encrypt or decrypt is called.
 */
package com.raldefen.realfire.internal.crypto;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.settings.SettingsService;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.security.SecureRandom;

import org.apache.commons.lang3.StringUtils;

public class MasterPasswordManager {

	private static String verificationText = "sample password";

	public static MasterPasswordManager INSTANCE = new MasterPasswordManager();

	private SettingsService settingsStore = SettingsService.INSTANCE;

	private PasswordCipher cipher = null;

	private MasterPasswordManager() {
	}

	public boolean unlock() {

		if (hasMasterPassword()) {
			String title = "Enter Master Password";
			String message = "Enter master password to decrypt the saved connection passwords/oauth tokens";
			EnterMasterPasswordDialog dialog = new EnterMasterPasswordDialog(UiUtils.getModalShell(), title,
					message, null);
			// Repeats while the dialog reports OK; a wrong password opens a new dialog that
			// carries the error, and cancelling or closing falls through to return false.
			while (UiUtils.isZero(dialog.open())) {
				boolean isValid = verifyPassword(dialog.getPassword());
				if (isValid) {
					applyPassword(dialog.getPassword());
					return true;
				} else {
					dialog = new EnterMasterPasswordDialog(UiUtils.getModalShell(), title, message,
							"Invalid Password. Please try again.");
				}
			}
		} else {
			// In non-reset mode the dialog's close refuses until a password is recorded, and its
			// only other way out exits the JVM, so getPassword is set by this point.
			SetMasterPasswordDialog dialog = new SetMasterPasswordDialog(UiUtils.getModalShell(), false);
			dialog.open();
			setMasterPassword(dialog.getPassword());
			return true;
		}

		return false;
	}

	public void setMasterPassword(String password) {
		// A fresh salt on every call means secrets encrypted under the previous cipher can no
		// longer be decrypted.
		String salt = generateSalt();
		settingsStore.setPasswordSalt(salt);
		
		cipher = new PasswordCipher(password, salt);
		String encrypted = cipher.encryptToHex(verificationText);
		settingsStore.setSamplePassword(encrypted);
	}

	public boolean verifyPassword(String inputPassword) {
		if (StringUtils.isBlank(inputPassword)) {
			return false;
		}
		try {
			PasswordCipher cipher = new PasswordCipher(inputPassword, settingsStore.getPasswordSalt());
			String decrypted = cipher.decryptFromHex(settingsStore.getSamplePassword());
			boolean isValid = decrypted.equals(verificationText);
			return isValid;
		} catch (Exception ex) {
			return false;
		}
	}

	public void applyPassword(String password) {
		cipher = new PasswordCipher(password, settingsStore.getPasswordSalt());
	}

	private String generateSalt() {
		SecureRandom sr = new SecureRandom();
		byte[] salt = new byte[8];
		sr.nextBytes(salt);
		return Dtils.bytesToHex(salt);
	}

	public boolean hasMasterPassword() {
		if (StringUtils.isBlank(settingsStore.getPasswordSalt())
				|| StringUtils.isBlank(settingsStore.getSamplePassword())) {
			return false;
		} else {
			return true;
		}
	}

	public String encrypt(String inputPassword) {
		String result = cipher.encryptToHex(inputPassword);
		return result;
	}

	public String decrypt(String inputPassword) {
		String result = cipher.decryptFromHex(inputPassword);
		return result;
	}

	public void resetMasterPassword() {
		if (!UiUtils.askQuestion("Reset Master Password",
				"If you reset master password, all currently saved encrypted secrets will be nullified and they will need to be entered again as and when they are required.\n\n"
						+ "Are you sure you want to reset Master password?")) {
			return;
		}

		SetMasterPasswordDialog dialog = new SetMasterPasswordDialog(UiUtils.getModalShell(), true);
		if (!UiUtils.isZero(dialog.open())) {
			return;
		}

		setMasterPassword(dialog.getPassword());
		// The new key cannot read ciphertexts made with the old one, so stored credentials are
		// dropped and must be entered again.
		ConnectionService.instance.clearAllCredentials();
	}
}
