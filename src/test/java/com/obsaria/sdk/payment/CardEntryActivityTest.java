/*
 * Robolectric tests of CardEntryActivity, the card form whose successful result is an Intent aimed
 * at PaymentActivity. Each test builds the launch extras, types through an InputConnection and
 * picks spinner items as a buyer would, then checks logos, field errors, enabled state and the
 * result. On proceed the screen finishes with RESULT_CANCELED and hands the payment extras on in
 * that Intent, while cancelling gives status -999. Expiry values are all derived from one clock
 * read in a fixed UTC+8 zone.
 */
package com.obsaria.sdk.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.obsaria.android.sdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;
import java.util.SimpleTimeZone;

/** Launches the card screen as a merchant app does and drives it like a buyer. */
@RunWith(RobolectricTestRunner.class)
public class CardEntryActivityTest {
    /**
     * Read once when the class loads, in a fixed zone, so every test derives the same year and
     * month.
     */
    private static final Calendar NOW = Calendar.getInstance(new SimpleTimeZone(8 * 60 * 60 * 1000, "UTC+8"));
    /**
     * One year past the current one, so any month in it is unexpired.
     */
    private static final String NEXT_YEAR = String.valueOf(NOW.get(Calendar.YEAR) + 1);

    /**
     * Empty TokenType and Token describe a new card; the gateway is not the production one, which
     * lets Luhn-failing test numbers through, as
     * luhnFailuresAreMarkedAndTestCardsPassOutsideProduction shows.
     */
    private static Bundle newCard() {
        Bundle extras = new Bundle();
        extras.putString("TokenType", "");
        extras.putString("Token", "");
        extras.putString("Amount", "10.00");
        extras.putString("PaymentGateway", "https://test.example/ipg/payment.aspx");
        return extras;
    }

    private static Activity launch(Bundle extras) {
        Intent intent = new Intent().putExtras(extras);
        // setup runs create, start and resume, so views and listeners are in place before the test
        // touches them.
        return Robolectric.buildActivity(CardEntryActivity.class, intent).setup().get();
    }

    /** Types as a keyboard does, which also clears a field error that the typing doesn't renew. */
    private static void type(Activity activity, int id, String text) {
        EditText field = activity.findViewById(id);
        InputConnection keyboard = field.onCreateInputConnection(new EditorInfo());
        // Committing one character at a time lets the screen's text watchers react per keystroke,
        // as the grouped number in newCardIsGroupedCheckedAndReturned shows.
        for (char c : text.toCharArray()) keyboard.commitText(String.valueOf(c), 1);
    }

    private static void pick(Activity activity, int spinnerId, String item) {
        Spinner spinner = activity.findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            // Selects the last matching item; with no match the selection is left as it was.
            if (spinner.getItemAtPosition(i).equals(item)) spinner.setSelection(i);
        }
        // Idling the main looper delivers the posted item-selected callback before the test goes
        // on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void proceed(Activity activity) {
        activity.findViewById(R.id.proceedButton).performClick();
    }

    private static int logo(Activity activity, int id) {
        // The resource id the drawable was created from, which tells a lit logo such as visa from
        // its dimmed _in form.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static CharSequence error(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getError();
    }

    /**
     * On success the card screen finishes with RESULT_CANCELED and an Intent naming
     * PaymentActivity; its extras are what the card screen hands on.
     */
    private static Bundle result(Activity activity) {
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        Intent data = shadowOf(activity).getResultIntent();
        assertEquals(PaymentActivity.class.getName(), data.getComponent().getClassName());
        return data.getExtras();
    }

    private static void fill(Activity activity) {
        type(activity, R.id.cardHolderNameEditText, "Ann Lee");
        // A Luhn-valid Visa number: from the left, the alternate digits doubled give 8 plus seven
        // 2s, and the other eight 1s add 8, for 30.
        type(activity, R.id.cardNumberEditText, "4111111111111111");
        pick(activity, R.id.monthSpinner, "12");
        pick(activity, R.id.yearSpinner, NEXT_YEAR);
        type(activity, R.id.cardCVVEditText, "123");
    }

    @Test
    public void newCardIsGroupedCheckedAndReturned() {
        Activity activity = launch(newCard());
        // Before typing, the Visa logo is dimmed.
        assertEquals(R.drawable.visa_in, logo(activity, R.id.visaImageView));
        fill(activity);
        // Typed digits are grouped in fours with dashes.
        assertEquals("4111-1111-1111-1111", ((EditText) activity.findViewById(R.id.cardNumberEditText)).getText().toString());
        assertEquals(R.drawable.visa, logo(activity, R.id.visaImageView));
        assertEquals(R.drawable.mastercard_in, logo(activity, R.id.mastercardImageView));
        assertNull(error(activity, R.id.cardNumberEditText));

        proceed(activity);
        Bundle result = result(activity);
        assertEquals("10.00", result.getString("Amount"));
        // The number comes back as bare digits even though the field shows dashes.
        assertEquals("4111111111111111", result.getString("CardNo"));
        assertEquals("Ann Lee", result.getString("CardHolder"));
        // CardExp is year then month, here NEXT_YEAR followed by 12.
        assertEquals(NEXT_YEAR + "12", result.getString("CardExp"));
        assertEquals("123", result.getString("CardCVV2"));
        assertEquals("ON", result.getString("CustOCP"));
        assertEquals("1", result.getString("PMEntry"));
    }

    @Test
    public void logosFollowTheFirstDigit() {
        Activity activity = launch(newCard());
        EditText number = activity.findViewById(R.id.cardNumberEditText);
        // setText is enough here: the logo follows the first digit, 5 or 2 lighting Mastercard and
        // 3 lighting neither.
        number.setText("5");
        assertEquals(R.drawable.mastercard, logo(activity, R.id.mastercardImageView));
        assertEquals(R.drawable.visa_in, logo(activity, R.id.visaImageView));
        number.setText("2");
        assertEquals(R.drawable.mastercard, logo(activity, R.id.mastercardImageView));
        number.setText("3");
        assertEquals(R.drawable.mastercard_in, logo(activity, R.id.mastercardImageView));
        assertEquals(R.drawable.visa_in, logo(activity, R.id.visaImageView));
    }

    @Test
    public void luhnFailuresAreMarkedAndTestCardsPassOutsideProduction() {
        Activity activity = launch(newCard());
        fill(activity);
        ((EditText) activity.findViewById(R.id.cardNumberEditText)).setText("");
        // Changing the last 1 of the valid number to 2 raises the sum from 30 to 31, so the Luhn
        // check fails and the field shows an error.
        type(activity, R.id.cardNumberEditText, "4111111111111112");
        assertNotNull(error(activity, R.id.cardNumberEditText));
        proceed(activity);
        assertFalse(activity.isFinishing());

        activity = launch(newCard());
        // This Mastercard test number fails Luhn, summing to 66, yet no error shows because the
        // gateway is not production.
        type(activity, R.id.cardNumberEditText, "5555444433332222");
        assertNull(error(activity, R.id.cardNumberEditText));

        Bundle production = newCard();
        // Without PaymentGateway the screen treats the payment as production, and the same number
        // is marked.
        production.remove("PaymentGateway");
        activity = launch(production);
        type(activity, R.id.cardNumberEditText, "5555444433332222");
        assertNotNull(error(activity, R.id.cardNumberEditText));
    }

    /**
     * Enters a wrong value, checks proceed is refused with an error on that field, then types the
     * right value back so later checks start from a valid form.
     */
    private static void assertRefused(Activity activity, int id, String wrong, String right) {
        EditText field = activity.findViewById(id);
        field.setText(wrong);
        proceed(activity);
        assertFalse(activity.isFinishing());
        assertNotNull(field.getError());
        field.setText("");
        type(activity, id, right);
    }

    @Test
    public void mistakesKeepTheScreenOpen() {
        Activity activity = launch(newCard());
        fill(activity);
        assertRefused(activity, R.id.cardHolderNameEditText, "", "Ann Lee");
        // Twelve digits are too short even though they are grouped.
        assertRefused(activity, R.id.cardNumberEditText, "4111-1111-1111", "4111111111111111");
        assertRefused(activity, R.id.cardCVVEditText, "12", "123");

        // The MM and YY placeholders count as no choice and block proceed.
        pick(activity, R.id.monthSpinner, "MM");
        proceed(activity);
        assertFalse(activity.isFinishing());
        pick(activity, R.id.monthSpinner, "12");
        pick(activity, R.id.yearSpinner, "YY");
        proceed(activity);
        assertFalse(activity.isFinishing());

        // Calendar.MONTH is zero-based, so as a one-based month it names last month.
        int lastMonth = NOW.get(Calendar.MONTH);
        // In January the value is 0, there is no earlier month this year, and the expired-month
        // case is skipped.
        if (lastMonth > 0) {
            pick(activity, R.id.yearSpinner, String.valueOf(NOW.get(Calendar.YEAR)));
            pick(activity, R.id.monthSpinner, String.format("%02d", lastMonth));
            proceed(activity);
            assertFalse(activity.isFinishing());
            Spinner month = activity.findViewById(R.id.monthSpinner);
            // A month error shows on the spinner's selected TextView, not on an EditText.
            assertNotNull(((TextView) month.getSelectedView()).getError());
        }
        // With next year every field is valid again and proceed finishes the screen.
        pick(activity, R.id.yearSpinner, NEXT_YEAR);
        proceed(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storedCardIsLockedAndReturnsTheToken() {
        Bundle extras = newCard();
        // OCP token extras plus a stored holder, number and expiry describe a saved card.
        extras.putString("TokenType", "OCP");
        extras.putString("Token", "tok-1");
        extras.putString("CardHolder", "Ann Lee");
        extras.putString("CardNo", "5555444433332222");
        extras.putString("CardExp", NEXT_YEAR + "07");
        Activity activity = launch(extras);
        EditText number = activity.findViewById(R.id.cardNumberEditText);
        assertEquals("5555-4444-3333-2222", number.getText().toString());
        // Prefilled fields are locked so the stored card cannot be edited.
        assertFalse(number.isEnabled());
        assertFalse(activity.findViewById(R.id.cardHolderNameEditText).isEnabled());
        assertEquals(R.drawable.mastercard, logo(activity, R.id.mastercardImageView));

        type(activity, R.id.cardCVVEditText, "123");
        proceed(activity);
        Bundle result = result(activity);
        // Only the token identifies a stored card; CardNo is returned empty.
        assertEquals("", result.getString("CardNo"));
        assertEquals("tok-1", result.getString("Token"));
        assertEquals("OCP", result.getString("TokenType"));
        // The stored expiry passes through unchanged.
        assertEquals(NEXT_YEAR + "07", result.getString("CardExp"));
    }

    @Test
    public void optionalCvvIsHiddenAndLeftOut() {
        Bundle extras = newCard();
        // With CVVOptional the CVV field is gone and proceed needs no CVV.
        extras.putBoolean("CVVOptional", true);
        // A merchant may leave the token extras out for a new card.
        extras.remove("TokenType");
        extras.remove("Token");
        Activity activity = launch(extras);
        assertEquals(View.GONE, activity.findViewById(R.id.cardCVVEditText).getVisibility());
        type(activity, R.id.cardHolderNameEditText, "Ann Lee");
        type(activity, R.id.cardNumberEditText, "4111111111111111");
        pick(activity, R.id.monthSpinner, "12");
        pick(activity, R.id.yearSpinner, NEXT_YEAR);
        proceed(activity);
        // The key is left out altogether, not sent empty.
        assertFalse(result(activity).containsKey("CardCVV2"));
    }

    @Test
    public void tokenizeConsentGatesProceedOnlyWhenRequired() {
        Bundle extras = newCard();
        extras.putBoolean("TokenizeRequired", true);
        Activity activity = launch(extras);
        CheckBox consent = activity.findViewById(R.id.checkBox);
        Button proceed = activity.findViewById(R.id.proceedButton);
        // With TokenizeRequired the consent box starts ticked, so the first click unticks it and
        // disables proceed.
        consent.performClick();
        assertFalse(proceed.isEnabled());
        consent.performClick();
        assertTrue(proceed.isEnabled());

        activity = launch(newCard());
        ((CheckBox) activity.findViewById(R.id.checkBox)).performClick();
        assertTrue(activity.findViewById(R.id.proceedButton).isEnabled());
    }

    @Test
    public void backAsksAndExitCancels() {
        Bundle extras = newCard();
        // ExitTitle and ExitMessage extras replace the dialog's default texts.
        extras.putString("ExitTitle", "Leave?");
        extras.putString("ExitMessage", "Your card is not charged.");
        Activity activity = launch(extras);
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Leave?", shadowOf(dialog).getTitle().toString());
        assertEquals("Your card is not charged.", shadowOf(dialog).getMessage().toString());
        // The negative button only closes the dialog.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        // Confirming ends the card screen with status -999 and Buyer cancelled, the same result
        // PaymentActivity gives when cancelled without a cancel URL.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(-999, shadowOf(activity).getResultCode());
        Intent data = shadowOf(activity).getResultIntent();
        assertEquals(-999, data.getIntExtra("TxnStatus", 0));
        assertEquals("Buyer cancelled", data.getStringExtra("TxnMessage"));
    }

    @Test
    public void exitDialogFallsBackToTheStringResources() {
        Bundle extras = newCard();
        // An empty ExitTitle and an absent ExitMessage both fall back to the string resources.
        extras.putString("ExitTitle", "");
        Activity activity = launch(extras);
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.eghl_cancel_dialog_title), shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.eghl_cancel_dialog_message), shadowOf(dialog).getMessage().toString());
    }
}
