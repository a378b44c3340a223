/*
 * Collects an email and, when a list of secret questions is supplied, a chosen question and its
 * answer for a password reset. newInstance puts the email and question list into the arguments,
 * onCreate reads them, and onCreateView binds them to the views; refreshView can later replace
 * both on a live view. The submit button uses the inherited mClickHandler, and the caller reads
 * the inputs back through getEmail, getSecretQuestionId and getSecretQuestionAnswer. Cancellation
 * from the back button or from the dialog itself is reported through mListener.onDismiss.
 */
package id.co.raltatec.android.sdk.ui.dialogfragment;

import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.sdk.common.ViewUtil;
import id.co.raltatec.android.sdk.core.model.SSecretQuestion;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is a dialog to reset password.
 */
public class ForgotPasswordDialogFragment extends BaseDialogFragment {

    public static final String KTag = "ForgotPasswordDialogFragment";

    private static final String mEmailKey = "id.co.raltatec.android.sdk.ui.dialogfragment.email";
    private static final String mQuestionListKey = "id.co.raltatec.android.sdk.ui.dialogfragment.question_list";

    private Button btnSubmit, btnBack;
    private EditText edtEmail, mEdtSecretQuestionAnswer;
    private ImageView mImgPlatform;
    private Spinner mSpinnerSecretQuestion;

    private final int mBtnForgotPasswordSubmitId = ViewUtil.getId("btnForgotPasswordSubmit");
    private final int mBtnForgotPasswordBackId = ViewUtil.getId("btnForgotPasswordBack");
    private final int mEdtForgotPasswordEmailId = ViewUtil.getId("edtForgotPasswordEmail");
    private final int mImgPlatformId = ViewUtil.getId("imgPlatform");
    private final int mSpinnerSecretQuestionId = ViewUtil.getId("spinnerSecretQuestion");
    private final int mEdtSecretQuestionAnswerId = ViewUtil.getId("edtSecretQuestionAnswer");
    private final int mLlSecretQuestionId = ViewUtil.getId("llSecretQuestion");

    private LinearLayout mLlSecretQuestion;

    private String mEmail;
    private List<SSecretQuestion> mQuestionList;

    /**
     * The question list is an ArrayList because the Bundle stores it as a parcelable list; a null
     * list hides the secret-question section in onCreateView.
     */
    public static ForgotPasswordDialogFragment newInstance(Context context, String email,
                                                           ArrayList<SSecretQuestion> questionList) {
        ForgotPasswordDialogFragment fragment = new ForgotPasswordDialogFragment();
        int layoutId = ViewUtil.getLayoutId(context, "popup_raltatec_email");
        Bundle args = new Bundle();
        args.putInt(mLayoutResourceKey, layoutId);
        args.putString(mEmailKey, email);
        args.putParcelableArrayList(mQuestionListKey, questionList);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Must be called after onCreateView, since it writes to edtEmail, mSpinnerSecretQuestion and
     * mLlSecretQuestion directly. A null email keeps the current text and a null list hides the
     * question section, while any non-null list, even an empty one, replaces the spinner items and
     * shows the section.
     */
    public void refreshView(String email, ArrayList<SSecretQuestion> questionList){
        if (email != null){
            mEmail = email;
            edtEmail.setText(mEmail);
        }

        if (questionList != null) {
            mQuestionList = questionList;
            ArrayAdapter<SSecretQuestion> spinnerArrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, mQuestionList);
            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mSpinnerSecretQuestion.setAdapter(spinnerArrayAdapter);
            // Set explicitly because an earlier null list may have hidden the section.
            mLlSecretQuestion.setVisibility(View.VISIBLE);
        }else{
            mLlSecretQuestion.setVisibility(View.GONE);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mEmail = args.getString(mEmailKey);
            mQuestionList = args.getParcelableArrayList(mQuestionListKey);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        NLog.d(KTag, "onCreateView");
        // The lookups below read the inherited mView, so the superclass call has to come first.
        super.onCreateView(inflater, container, savedInstanceState);
        btnBack = (Button) mView.findViewById(mBtnForgotPasswordBackId);
        btnSubmit = (Button) mView.findViewById(mBtnForgotPasswordSubmitId);
        mImgPlatform = (ImageView) mView.findViewById(mImgPlatformId);
        mSpinnerSecretQuestion = (Spinner) mView.findViewById(mSpinnerSecretQuestionId);
        edtEmail = (EditText) mView.findViewById(mEdtForgotPasswordEmailId);
        mEdtSecretQuestionAnswer = (EditText) mView.findViewById(mEdtSecretQuestionAnswerId);
        mLlSecretQuestion = (LinearLayout) mView.findViewById(mLlSecretQuestionId);

        setGameLogo(mImgPlatform);

        // Submit goes to the inherited mClickHandler, so the reset request itself is not handled
        // in this class.
        btnSubmit.setOnClickListener(mClickHandler);
        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Calls onCancel directly with the current dialog, so the back button follows the
                // same path as a system cancel and ends in mListener.onDismiss.
                onCancel(getDialog());
            }
        });

        if (mEmail != null){
            edtEmail.setText(mEmail);
        }

        // With a list, the section keeps the visibility the layout gives it; only refreshView sets
        // it to visible explicitly.
        if (mQuestionList != null) {
            ArrayAdapter<SSecretQuestion> spinnerArrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, mQuestionList);
            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mSpinnerSecretQuestion.setAdapter(spinnerArrayAdapter);
        }else{
            mLlSecretQuestion.setVisibility(View.GONE);
        }

        return mView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
    }

	@Override
    public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
        // mListener is called without a null check, so it must be set before the dialog can be
        // cancelled.
        mListener.onDismiss();
    }

    @Override
    public void onDestroy() {
        // Drops the view references once the fragment is destroyed; the getters below must not be
        // called afterwards.
        mLlSecretQuestion = null;
        btnBack = null;
        btnSubmit = null;
        mImgPlatform = null;
        mSpinnerSecretQuestion = null;
        edtEmail = null;
        mEdtSecretQuestionAnswer = null;
        super.onDestroy();
    }

    public void showDialog(FragmentManager manager) {
        show(manager, KTag);
    }

    public String getEmail() {
        return edtEmail.getText().toString();
    }

    public String getSecretQuestionAnswer() {
        // Returns null when no questions were supplied, so the caller can tell a skipped section
        // apart from an empty answer "".
        if (mQuestionList != null) {
            return mEdtSecretQuestionAnswer.getText().toString();
        }
        return null;
    }

    public String getSecretQuestionId() {
        // Also returns null for an empty list, since the spinner then has no selected item to
        // cast; otherwise it returns the selected question's id.
        if (mQuestionList != null && !mQuestionList.isEmpty()) {
            return ((SSecretQuestion)mSpinnerSecretQuestion.getSelectedItem()).getId();
        }
        return null;
    }

    public Button getSubmitButton() {
        return btnSubmit;
    }

}
