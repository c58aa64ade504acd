/*
 * Acts as a menu screen for fund transfer, offering add-beneficiary and transfer actions. Each tap
 * creates the target fragment, hands it this fragment's own argument Bundle and replaces the
 * content of R.id.main_fragment with it. The remove-beneficiary entry is hidden.
 */
package com.belrofen.bankmill;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class FundTransferFragment extends Fragment {
    private TextView addBeneButton;
    private TextView removeBeneButton;
    private TextView transferButton;
    BeneficiaryRelRegistrationFragment beneficiaryFragment;
    TransferMakePaymentFragment makePaymentFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fundtransfer, container, false);
        addBeneButton = (TextView) rootView.findViewById(R.id.addbene);
        removeBeneButton = (TextView) rootView.findViewById(R.id.removebene);
        transferButton = (TextView) rootView.findViewById(R.id.transferfund);
        // The remove option is hidden as the view is built, so it cannot be tapped.
        removeBeneButton.setVisibility(View.GONE);
        addBeneButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                beneficiaryFragment = new BeneficiaryRelRegistrationFragment();

                // getArguments returns this fragment's own Bundle object, not a copy, so the new
                // fragment gets that same object.
                Bundle bundle = getArguments();
                if (bundle != null) {
                    String mobileNumber = bundle
                            .getString("mobileNumber");
                    String password = bundle.getString("password");
                    String bankNameString = bundle
                            .getString("bankName");
                    String account = bundle.getString("account");
                    String strMode = bundle.getString("strMode");
                    // These puts write back the values just read, so the Bundle ends up with the
                    // same entries it started with.
                    bundle.putString("mobileNumber", mobileNumber);
                    bundle.putString("bankName", bankNameString);
                    bundle.putString("password", password);
                    bundle.putString("account", account);

                }
                // If this fragment had no arguments, bundle is null and the new fragment gets null
                // arguments.
                beneficiaryFragment.setArguments(bundle);

                FragmentTransaction fragmentTransaction = getFragmentManager()
                        .beginTransaction();
                fragmentTransaction.replace(R.id.main_fragment,
                        beneficiaryFragment);
                // The replace is not added to the back stack, so Back does not return to this
                // menu.
                fragmentTransaction.commit();
            }
        });
        transferButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                makePaymentFragment = new TransferMakePaymentFragment();
                // Same argument hand-off as the add-beneficiary button, passing the same Bundle to
                // the payment screen.
                Bundle bundle = getArguments();
                if (bundle != null) {
                    String mobileNumber = bundle
                            .getString("mobileNumber");
                    String password = bundle.getString("password");
                    String bankNameString = bundle
                            .getString("bankName");
                    String account = bundle.getString("account");
                    String strMode = bundle.getString("strMode");
                    bundle.putString("mobileNumber", mobileNumber);
                    bundle.putString("bankName", bankNameString);
                    bundle.putString("password", password);
                    bundle.putString("account", account);
                }
                makePaymentFragment.setArguments(bundle);

                FragmentTransaction fragmentTransaction = getFragmentManager()
                        .beginTransaction();
                // Replaces whatever is in the main container, including this menu.
                fragmentTransaction.replace(R.id.main_fragment,
                        makePaymentFragment);
                fragmentTransaction.commit();

            }
        });
        return rootView;
    }
}
