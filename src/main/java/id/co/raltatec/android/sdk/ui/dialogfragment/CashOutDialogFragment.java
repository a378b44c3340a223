/*
 * Builds a cash-out form on top of the base dialog: a spinner of dialing codes from the arguments
 * bundle, a phone number field, and operator and amount spinners that refreshView fills later.
 * Choosing an operator rebuilds the amount spinner from that operator's nominals. Changing the
 * country drops the operator list and hides the operator section until refreshView runs again. The
 * submit button takes the click handler set before the view is created, and callers read the
 * entered values through the getters, which need the view to exist.
 */
package id.co.raltatec.android.sdk.ui.dialogfragment;

import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.sdk.common.ViewUtil;
import id.co.raltatec.android.sdk.core.model.SNominal;
import id.co.raltatec.android.sdk.core.model.SOperator;

import java.util.ArrayList;
import java.util.List;

public class CashOutDialogFragment extends BaseDialogFragment implements Spinner.OnItemSelectedListener {
    public static final String KTag = "CashOutDialogFragment";
    private static final String mCountryCodeListKey = "id.co.raltatec.android.sdk.ui.dialogfragment.country_code_list";

    /**
     * These ids are resolved by name for each instance, so the popup layout must contain views
     * with these names.
     */
    private final int mImgPlatformId = ViewUtil.getId("imgPlatform");
    private final int mBtnSubmitId = ViewUtil.getId("btnCashOutSubmit");
    private final int mSpinnerCountryCodeId = ViewUtil.getId("spinnerCountryCode");
    private final int mEdtPhoneNumberId = ViewUtil.getId("edtEnterPhoneNumber");
    private final int mSpinnerOperatorChoiceId = ViewUtil.getId("spinnerOperatorChoice");
    private final int mSpinnerAmountChoiceId = ViewUtil.getId("spinnerAmountChoice");
    private final int mLlOperatorsId = ViewUtil.getId("llOperators");

    private List<String> mCountryCodeList;
    /**
     * This stays null until refreshView supplies operators, and a change of country resets it to
     * null.
     */
    private List<SOperator> mOperatorList;
    /** The country last selected; the spinner starts on the first. */
    private int mCountryPosition;
    private ImageView mImgPlatform;
    private Button btnSubmit;
    private Spinner mSpinnerCountryCode;
    private EditText mEdtPhoneNumber;
    private Spinner mSpinnerOperatorChoice;
    private Spinner mSpinnerAmountChoice;
    private LinearLayout mLlOperators;

    /**
     * The layout is looked up by name. The dialing codes are stored in the arguments so they come
     * back whenever onCreate runs.
     */
    public static CashOutDialogFragment newInstance(Context aContext, ArrayList<String> aCountryCodeList) {
        CashOutDialogFragment fragment = new CashOutDialogFragment();
        int popupCashOutLayoutId = ViewUtil.getLayoutId(aContext, "popup_cashout_operator");

        Bundle args = new Bundle();
        args.putInt(BaseDialogFragment.mLayoutResourceKey, popupCashOutLayoutId);
        args.putStringArrayList(mCountryCodeListKey, aCountryCodeList);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * This must run after onCreateView, because it writes to the spinners. A non-null list must
     * hold at least one operator, since its first entry seeds the amount spinner.
     */
    public void refreshView(List<SOperator> aOperatorList) {
        NLog.d(KTag, "refreshView() Called");

        if (aOperatorList != null) {
            mOperatorList = aOperatorList;
            ArrayAdapter<SOperator> adapterOperator = new ArrayAdapter<SOperator>(getActivity(), android.R.layout.simple_spinner_item, mOperatorList);
            adapterOperator.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mSpinnerOperatorChoice.setAdapter(adapterOperator);
            mSpinnerOperatorChoice.setSelection(0);

            // The amounts follow the first operator to match the selection at position 0. An
            // operator with no nominals leaves the amount spinner's current adapter as it is.
            List<SNominal> nominals = mOperatorList.get(0).getNominals();
            if (nominals != null && nominals.size() > 0) {
                ArrayAdapter<SNominal> adapterNominal = new ArrayAdapter<SNominal>(getActivity(), android.R.layout.simple_spinner_item, nominals);
                adapterNominal.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                mSpinnerAmountChoice.setAdapter(adapterNominal);
                mSpinnerAmountChoice.setSelection(0);
            }

            mLlOperators.setVisibility(View.VISIBLE);
        }
        else {
            mLlOperators.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate runs first and reads the layout id and the platform.
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mCountryCodeList = args.getStringArrayList(mCountryCodeListKey);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        NLog.d(KTag, "onCreateView");
        // The base call inflates mView and sets up the window. Its return value is ignored, and
        // mView is returned instead.
        super.onCreateView(inflater, container, savedInstanceState);

        btnSubmit = (Button) mView.findViewById(mBtnSubmitId);
        mImgPlatform = (ImageView) mView.findViewById(mImgPlatformId);
        mSpinnerCountryCode = (Spinner) mView.findViewById(mSpinnerCountryCodeId);
        mSpinnerCountryCode.setOnItemSelectedListener(this);
        mSpinnerOperatorChoice = (Spinner) mView.findViewById(mSpinnerOperatorChoiceId);
        mSpinnerOperatorChoice.setOnItemSelectedListener(this);
        mSpinnerAmountChoice = (Spinner) mView.findViewById(mSpinnerAmountChoiceId);
        mEdtPhoneNumber = (EditText) mView.findViewById(mEdtPhoneNumberId);
        mLlOperators = (LinearLayout) mView.findViewById(mLlOperatorsId);

        setGameLogo(mImgPlatform);
        // The handler is read only here, so setClickHandler has to be called before the view is
        // created for the button to respond.
        btnSubmit.setOnClickListener(mClickHandler);

        if (mCountryCodeList != null) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, mCountryCodeList);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mSpinnerCountryCode.setAdapter(adapter);
            mSpinnerOperatorChoice.setSelection(0);
        }

        // The instance is retained, so mOperatorList can outlive a view. A rebuilt view then
        // restores the operator and amount spinners from it and does not wait for refreshView.
        if (mOperatorList != null) {
            ArrayAdapter<SOperator> adapter = new ArrayAdapter<SOperator>(getActivity(), android.R.layout.simple_spinner_item, mOperatorList);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mSpinnerOperatorChoice.setAdapter(adapter);
            mSpinnerOperatorChoice.setSelection(0);

            List<SNominal> nominals = mOperatorList.get(0).getNominals();
            if (nominals != null && nominals.size() > 0) {
                ArrayAdapter<SNominal> adapterNominal = new ArrayAdapter<SNominal>(getActivity(), android.R.layout.simple_spinner_item, nominals);
                adapterNominal.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                mSpinnerAmountChoice.setAdapter(adapterNominal);
                mSpinnerAmountChoice.setSelection(0);
            }
        }
        else {
            // With no operators loaded, the section stays hidden until refreshView shows it.
            mLlOperators.setVisibility(View.GONE);
        }

        return mView;
    }

    @Override
    public void onItemSelected(AdapterView<?> aParent, View view, int aPosition, long id) {
        NLog.d(KTag, "onItemSelected, position: " + aPosition + ", id: " + id);
        // Changing the country drops the loaded operators and hides their section until
        // refreshView supplies new ones. A spinner also reports its initial selection on each new
        // view, which keeps them while it names the same country.
        if (aParent == mSpinnerCountryCode) {
            NLog.d(KTag, "mSpinnerCountryCode");
            if (aPosition != mCountryPosition) {
                mLlOperators.setVisibility(View.GONE);
                // With the list cleared, getOperator and getNominal return null until refreshView
                // loads operators for the new country.
                mOperatorList = null;
                mCountryPosition = aPosition;
            }
        }
        else if (aParent == mSpinnerOperatorChoice) {
            NLog.d(KTag, "mSpinnerOperatorChoice");
            // The position indexes the same list that backs the operator adapter, so it selects
            // the matching operator's nominals. A null list, after a country change, skips the
            // rebuild.
            if (aPosition >= 0 && mOperatorList != null) {
                List<SNominal> nominals = mOperatorList.get(aPosition).getNominals();
                if (nominals != null && nominals.size() > 0) {
                    ArrayAdapter<SNominal> adapterNominal = new ArrayAdapter<SNominal>(getActivity(), android.R.layout.simple_spinner_item, nominals);
                    adapterNominal.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    mSpinnerAmountChoice.setAdapter(adapterNominal);
                    mSpinnerAmountChoice.setSelection(0);
                }
            }
        }
        else if (aParent == mSpinnerAmountChoice) {
            NLog.d(KTag, "mSpinnerAmountChoice");
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        NLog.d(KTag, "onNothingSelected");
        if (parent == mSpinnerCountryCode) {
            NLog.d(KTag, "mSpinnerCountryCode");
        }
        else if (parent == mSpinnerOperatorChoice) {
            NLog.d(KTag, "mSpinnerOperatorChoice");
        }
        else if (parent == mSpinnerAmountChoice) {
            NLog.d(KTag, "mSpinnerAmountChoice");
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        NLog.d(KTag, "onCancel");
        super.onCancel(dialog);
        // This dereferences mListener without a check, so setListener must be called before the
        // user can cancel.
        mListener.onDismiss();
    }

    @Override
    public void onDestroy() {
        NLog.d(KTag, "onDestroy");
        // Only this subclass's views are cleared here, and the base onDestroy clears the shared
        // fields.
        mLlOperators = null;
        btnSubmit = null;
        mImgPlatform = null;
        mSpinnerCountryCode = null;
        mSpinnerOperatorChoice = null;
        mSpinnerAmountChoice = null;
        mEdtPhoneNumber = null;

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        NLog.d(KTag, "onDestroyView");
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    public void showDialog(FragmentManager aFragmentManager) {
        NLog.d(KTag, "showDialog() Called");
        // Using KTag as the tag means the base show ignores a second call while this dialog is
        // already attached.
        show(aFragmentManager, KTag);
    }

    public String getPhoneNumber() {
        return mEdtPhoneNumber.getText().toString();
    }

    public String getDialingCode() {
        // The dialing-code list must be non-empty, since the selected item is converted with
        // toString.
        return mSpinnerCountryCode.getSelectedItem().toString();
    }

    public SOperator getOperator() {
        // This returns null while no operators are loaded for the current country, even though the
        // spinner may still hold an old adapter.
        if (mOperatorList == null) {
            return null;
        }
        return (SOperator) mSpinnerOperatorChoice.getSelectedItem();
    }

    public SNominal getNominal() {
        // An amount is reported only once an operator is available, so both getters return null
        // together after a change of country.
        if (getOperator() == null) {
            return null;
        }
        return (SNominal) mSpinnerAmountChoice.getSelectedItem();
    }

    public Button getSubmitButton() {
        return btnSubmit;
    }
}
