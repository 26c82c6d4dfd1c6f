/*
 * Collects card holder, card number, expiry and CVV for a card payment, checking each field before
 * writing the values into the launching intent's extras and handing them back. onCreate reads
 * flags from the extras and fills the expiry spinners from the current year in a UTC+8 zone. It
 * then wires the listeners and, for a stored token, prefills and locks the name and number.
 * CardFormatWatcher reformats the number into dash-separated groups of four and sets an error on
 * the field when the Luhn check fails, and the proceed handler refuses a field holding that error.
 * On success the extras bundle goes back as the activity result; backing out returns code -999
 * instead.
 */
package com.obsaria.sdk.payment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.obsaria.android.sdk.R;
import com.obsaria.sdk.EGHL;
import com.obsaria.sdk.ELogger;
import com.obsaria.sdk.Luhn;
import com.obsaria.sdk.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class CardEntryActivity extends AppCompatActivity {
    public static final String CUST_OCP = "CustOCP";
    public static final String PM_ENTRY = "PMEntry";
    private static final String TAG = "CardEntryActivity";
    /**
     * The launching intent's extras. They are read for configuration, then filled in place with
     * the entered card data and passed to startPaymentActivity, so every key the caller sent
     * travels back as well.
     */
    private Bundle bundle;
    private ImageView visaCardView, masterCardView;
    private EditText cardHolderNameEditText, cardNumberEditText, cardCVVEditText;
    private Spinner monthSpinner, yearSpinner;
    private CheckBox checkBox;
    private Button proceedButton;
    /**
     * Set by initCurrentYear before the spinners are built. currentMonth is zero-based as Calendar
     * gives it, so January is 0.
     */
    private int currentYear, currentMonth;
    /**
     * isRecurring turns off card number validation and the Luhn check, and makes proceed send an
     * empty CardNo.
     */
    private boolean tokenizeRequired, isRecurring, isProduction, isCVVOptional;
    /**
     * Index 0 of each list is a placeholder label, so a selected position of 0 means no month or
     * year has been chosen yet.
     */
    private List<String> yearList, monthList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card);

        bundle = this.getIntent().getExtras();
        // The "" defaults make a missing key count as empty, so both TokenType and Token must be
        // present and non-empty for a token payment.
        isRecurring = (bundle.getString("TokenType", "").length() > 0 && bundle.getString("Token", "").length() > 0);
        tokenizeRequired = bundle.getBoolean("TokenizeRequired");
        EGHL eghl = EGHL.getInstance();
        String paymentGateway = eghl.readPaymentGateway(this, bundle);
        // Only when the resolved gateway equals this one fixed address are the two test card
        // numbers put through the Luhn check as well.
        isProduction = paymentGateway.toLowerCase().equalsIgnoreCase("https://securepay.e-ghl.com/ipg/payment.aspx");

        // Order matters: setupYearSpinner needs currentYear, and assignData needs the spinner
        // lists and the watcher in place, since its setText calls are reformatted by the watcher.
        initCurrentYear();
        initView();
        initListener();

        if (isRecurring) assignData();

        // When set, the CVV field is hidden, skipped by validation and not written as CardCVV2.
        isCVVOptional = bundle.getBoolean("CVVOptional");
        if (isCVVOptional) {
            cardCVVEditText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    /**
     * Falls back to string resources when ExitTitle or ExitMessage is absent or empty. The dialog
     * is not cancelable, so one of its two buttons must be pressed to close it.
     */
    public void showExitDialog() {
        String dialogTitle = bundle.getString("ExitTitle");
        String dialogMessage = bundle.getString("ExitMessage");

        if (TextUtils.isEmpty(dialogTitle)) {
            dialogTitle = getResources().getString(R.string.eghl_cancel_dialog_title);
        }

        if (TextUtils.isEmpty(dialogMessage)) {
            dialogMessage = getResources().getString(R.string.eghl_cancel_dialog_message);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(dialogTitle);
        builder.setMessage(dialogMessage);
        builder.setCancelable(false);

        //Exit bundle when user proceed back.
        builder.setPositiveButton("Exit",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Code -999 with a cancellation message and an empty raw response is
                        // returned, and the screen closes.
                        Intent dataIntent = Utils.buildExtra(-999, "Buyer cancelled", "");
                        setResult(-999, dataIntent);
                        finish();
                    }
                });

        builder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel only logs; the dialog closes and the form is left as it was.
                        ELogger.d(TAG, "onCancel back confirmation : ");
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void initCurrentYear() {
        // Takes the first zone ID at a fixed UTC+8 offset and builds a calendar there, so the year
        // and month come from that offset, not from the device's zone.
        String[] ids = TimeZone.getAvailableIDs(8 * 60 * 60 * 1000);
        if (ids.length == 0) {
            System.exit(0);
        }
        SimpleTimeZone zone = new SimpleTimeZone(8 * 60 * 60 * 1000, ids[0]);
        Calendar calendar = new GregorianCalendar(zone);
        currentYear = calendar.get(Calendar.YEAR);
        currentMonth = calendar.get(Calendar.MONTH);
    }

    private void initView() {
        visaCardView = findViewById(R.id.visaImageView);
        masterCardView = findViewById(R.id.mastercardImageView);
        // "0" matches no brand, so both logos start on their visa_in and mastercard_in images.
        cardTypeUpdate("0");  // shows card list when start

        cardHolderNameEditText = findViewById(R.id.cardHolderNameEditText);
        cardHolderNameEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(30)});
        cardNumberEditText = findViewById(R.id.cardNumberEditText);
        // 22 characters leaves room for up to 19 digits plus the three dashes the watcher inserts.
        cardNumberEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(22)});
        cardCVVEditText = findViewById(R.id.cardCVVEditText);
        cardCVVEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});

        monthSpinner = findViewById(R.id.monthSpinner);
        setupMonthSpinner();

        yearSpinner = findViewById(R.id.yearSpinner);
        setupYearSpinner();

        checkBox = findViewById(R.id.checkBox);
        // Starts checked, so proceed starts enabled. Unchecking disables proceed only when
        // tokenizeRequired is set.
        checkBox.setChecked(true);
        proceedButton = findViewById(R.id.proceedButton);
    }

    /**
     * Prefills stored card data for a token payment and disables and unfocuses the name and number
     * fields so they cannot be edited.
     */
    private void assignData() {
        cardHolderNameEditText.setText(bundle.getString("CardHolder"));
        cardHolderNameEditText.setEnabled(false);

        String cardno = bundle.getString("CardNo");
        // CardNo must be present, and a non-empty value needs at least 12 characters for the
        // substrings below.
        if (cardno.length() > 0) {
            // Splits as 4-4-4-rest, e.g. 1234567890123456 becomes 1234-5678-9012-3456. Its first
            // digit then picks the logo.
            cardno = String.format("%s-%s-%s-%s", cardno.substring(0, 4), cardno.substring(4, 8), cardno.substring(8, 12), cardno.substring(12));
            cardNumberEditText.setText(cardno);
            cardTypeUpdate(cardno.substring(0, 1));
        }
        cardNumberEditText.setEnabled(false);

        String cardexp = bundle.getString("CardExp");
        // Only a six-character value is applied. It is read as YYYYMM: the first four characters
        // are looked up in yearList and the last two in monthList.
        if (cardexp.length() == 6) {
            monthSpinner.setSelection(monthList.indexOf(cardexp.substring(4)));
            yearSpinner.setSelection(yearList.indexOf(cardexp.substring(0, 4)));
        }

        cardHolderNameEditText.clearFocus();
        cardNumberEditText.clearFocus();

        // If dont want the fields to get focus at all:
        cardHolderNameEditText.setFocusable(false);
        cardNumberEditText.setFocusable(false);
    }

    private void initListener() {
        cardNumberEditText.addTextChangedListener(new CardFormatWatcher());

        monthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // hasExpired is true only once both spinners hold a real choice, so the red mark
                // appears only for a complete, past expiry.
                if (hasExpired()) {
                    TextView selectedTextView = (TextView) monthSpinner.getSelectedView();
                    selectedTextView.setError("");
                    selectedTextView.setTextColor(Color.RED);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        yearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> view, View selectedItemView, int position, long id) {
                if (hasExpired()) {
                    // Marks the month spinner's selected view, not the year's, when a year change
                    // makes the expiry past.
                    TextView selectedTextView = (TextView) monthSpinner.getSelectedView();
                    selectedTextView.setError("");
                    selectedTextView.setTextColor(Color.RED);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (tokenizeRequired) proceedButton.setEnabled(isChecked);
            }
        });

        proceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every check runs even after one fails, so all bad fields are flagged in one tap;
                // valid gates only the final step.
                Boolean valid = true;
                String cardHolder = cardHolderNameEditText.getText().toString();
                String cardNumber = cardNumberEditText.getText().toString();
                String cardCVV = cardCVVEditText.getText().toString();

                if (cardHolder.isEmpty()) {
                    cardHolderNameEditText.setError(getResources().getString(R.string.eghl_cardholder_error));
                    valid = false;
                }

                if (!isRecurring) {
                    // 19 characters is 16 digits plus three dashes, so shorter numbers are
                    // rejected, as is a number the watcher marked as failing the Luhn check.
                    if (cardNumberEditText.getError() != null || cardNumber.isEmpty() || cardNumber.length() < 19) {
                        cardNumberEditText.setError(getResources().getString(R.string.eghl_card_no_error));
                        valid = false;
                    }
                }

                // Position 0 is the placeholder label.
                if (monthSpinner.getSelectedItemPosition() == 0) {
                    TextView selectedTextView = (TextView) monthSpinner.getSelectedView();
                    selectedTextView.setError("");
                    selectedTextView.setTextColor(Color.RED);//just to highlight that this is an error
                    valid = false;
                }

                if (yearSpinner.getSelectedItemPosition() == 0) {
                    TextView selectedTextView = (TextView) yearSpinner.getSelectedView();
                    selectedTextView.setError("");
                    selectedTextView.setTextColor(Color.RED);//just to highlight that this is an error
                    valid = false;
                }

                if (!isCVVOptional) {
                    if (cardCVV.isEmpty() || cardCVV.length() < 3) {
                        cardCVVEditText.setError(getResources().getString(R.string.eghl_card_cvv_error));
                        valid = false;
                    }
                }

                // An expired date blocks proceed without a new mark here; the spinner listeners
                // mark it when the selection is made.
                if (hasExpired()) {
                    valid = false;
                }

                if (valid) {
                    TextView selectedTextView = (TextView) yearSpinner.getSelectedView();
                    // The expiry is the year label followed by the two-digit month label, the same
                    // YYYYMM form assignData reads.
                    String cardexp = selectedTextView.getText().toString();
                    selectedTextView = (TextView) monthSpinner.getSelectedView();
                    cardexp += selectedTextView.getText().toString();
                    // Strips the watcher's dashes so CardNo holds digits only.
                    String cardpan = cardNumber.replaceAll("-", "");

                    if (isRecurring) {
                        // The token fields stay as received, and CardNo is cleared so no card
                        // number is sent for a token payment.
                        bundle.putString("TokenType", bundle.getString("TokenType"));
                        bundle.putString("Token", bundle.getString("Token"));
                        bundle.putString("CardNo", "");
                    } else {
                        bundle.putString("CardNo", cardpan);
                    }

                    bundle.putString("CardHolder", cardHolder);
                    bundle.putString("CardExp", cardexp);
                    if (!isCVVOptional) bundle.putString("CardCVV2", cardCVV);

                    bundle.putString(CUST_OCP, "ON");
                    bundle.putString(PM_ENTRY, "1");

                    startPaymentActivity(bundle, CardEntryActivity.this);
                }
            }
        });
    }

    /**
     * The comparison only matters in the current year, because the year list holds no earlier
     * years. With currentMonth 5, i.e. June, selecting 05 returns true, while 06, the current
     * month itself, returns false.
     */
    private boolean hasExpired() {
        if (monthSpinner.getSelectedItemPosition() > 0 && yearSpinner.getSelectedItemPosition() > 0) {
            int month = Integer.parseInt(monthSpinner.getSelectedItem().toString());
            int year = Integer.parseInt(yearSpinner.getSelectedItem().toString());

            // currentMonth is zero-based, the selected month is one-based
            if (currentYear == year && month <= currentMonth) return true;
        }
        return false;
    }

    /**
     * Each insert or delete this watcher makes on s calls afterTextChanged again. The loops leave
     * already formatted text unchanged, so these nested calls make no further edits.
     */
    public class CardFormatWatcher implements TextWatcher {
        private static final char separator = '-';

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The logo follows the first character. An empty field passes "0" so no brand is
            // highlighted and substring gets a non-empty string.
            switch (s.length()) {
                case 0:
                    // shows card list when start
                    cardTypeUpdate("0");
                    break;
                case 1:
                    cardTypeUpdate(s.toString());
                    break;
                default:
                    cardTypeUpdate(String.valueOf(s.charAt(0)));
                    break;
            }

            // Remove separator chars
            int pos = 0;
            while (pos < s.length()) {
                if (separator == s.charAt(pos) && (((pos + 1) % 5) != 0 || pos + 1 == s.length())) {
                    s.delete(pos, pos + 1);
                } else {
                    pos++;
                }
            }

            // Insert char where needed.
            pos = 4;
            while (pos < s.length()) {
                final char c = s.charAt(pos);
                // Only if its a digit where there should be a separator we insert a separator
                if (Character.isDigit(c) && TextUtils.split(s.toString(), String.valueOf(separator)).length <= 3) {
                    s.insert(pos, "" + separator);
                }
                pos += 5;
            }

            // The Luhn check runs only once 16 digits are in. It sets the field error, which proceed
            // refuses.
            if (!isRecurring && s.length() >= 19) {
                String cardpan = s.toString().replaceAll(String.valueOf(separator), "");
                // skip verification of the test card numbers outside production
                if (isProduction || (!cardpan.equals("5555444433332222") && !cardpan.equals("4444333322221414"))) {
                    if (!Luhn.Check(cardpan)) // luhn algorithm check
                        cardNumberEditText.setError(getResources().getString(R.string.eghl_card_no_error));
                }
            }
        }
    }

    /**
     * "01" to "12" follow the placeholder, so a position equals its month number.
     */
    private void setupMonthSpinner() {
        monthList = new ArrayList<>();
        monthList.add(getString(R.string.eghl_card_exp_date_mm));
        for (int i = 1; i < 13; i++) {
            monthList.add(String.format("%02d", i));
        }

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, monthList);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        monthSpinner.setAdapter(dataAdapter);
    }

    /**
     * The current year and the next 15 follow the placeholder, 16 years in all: position 1 is
     * currentYear and position 16 is currentYear + 15.
     */
    private void setupYearSpinner() {
        yearList = new ArrayList<>();
        yearList.add(getString(R.string.eghl_card_exp_date_yy));

        int y = 0;
        while (y < 16) {
            yearList.add(String.valueOf(currentYear + y));
            y++;
        }

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, yearList);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        yearSpinner.setAdapter(dataAdapter);
    }

    /**
     * Picks a brand from the first character: 4 shows R.drawable.visa, 5 or 2 shows
     * R.drawable.mastercard, anything else shows neither. Null sets an error on the number field
     * instead; an empty string would make substring throw.
     */
    private void cardTypeUpdate(String initCardNo) {
        boolean isVisa = false, isMastercard = false;

        if (initCardNo == null) {
            try {
                cardNumberEditText.setError("Invalid Card");
            } catch (RuntimeException err) {
                //failed somehow
            }
        } else {
            switch (initCardNo.substring(0, 1)) {
                case "4":
                    isVisa = true;
                    break;
                case "5":
                    isMastercard = true;
                    break;
                case "2":
                    isMastercard = true;
                    break;
                default:
                    break;
            }
            visaCardView.setImageResource(isVisa ? R.drawable.visa : R.drawable.visa_in);
            masterCardView.setImageResource(isMastercard ? R.drawable.mastercard : R.drawable.mastercard_in);
        }
    }

    /**
     * Builds an intent aimed at PaymentActivity carrying the filled extras, returns it as this
     * activity's result with RESULT_CANCELED, and finishes. No activity is started here.
     */
    private void startPaymentActivity(Bundle bundle, Activity activity) {
        Intent intent = new Intent(activity, PaymentActivity.class);
        intent.putExtras(bundle);
        setResult(Activity.RESULT_CANCELED, intent);
        finish();
    }

}
