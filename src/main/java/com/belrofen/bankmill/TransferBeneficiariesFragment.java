/*
 * Shows the transfer screen. It offers a fixed list of transfer types and two beneficiary lists:
 * bank-created beneficiaries and customer-created ones. Both lists are fetched through
 * RequestAPI.sendRequest when the view is built. Each response string is split into records that
 * fill a spinner, a name-to-record HashMap and, for some bank records, a five-column grid of
 * ItemObject tiles. The submit button, the grid's adapter callback and the add-money button each
 * replace the R.id.main_fragment container with another fragment. That fragment receives the same
 * arguments Bundle, with the chosen beneficiary's field array stored in it.
 */
package com.belrofen.bankmill;

import android.app.Fragment;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import com.belrofen.bankmill.adapter.SampleRecyclerViewAdapter;
import com.belrofen.bankmill.apiservice.RequestAPI;
import com.belrofen.bankmill.application.BankMillApplication;
import com.belrofen.bankmill.helper.ConfigurationReader;
import com.belrofen.bankmill.model.ItemObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Serves as SampleRecyclerViewAdapter's callback, so a tapped grid tile lands in onMethodCallback.
 * The two maps are filled only while onCreateView runs the loaders, and navigation reads them
 * later.
 */
public class TransferBeneficiariesFragment extends Fragment implements SampleRecyclerViewAdapter.AdapterCallback {

    /**
     * Maps a beneficiary's display name, field 1 of its record, to the whole backtick-split
     * String[] record. A later record with the same name overwrites the earlier one, while the
     * spinner still lists both.
     */
    HashMap bankBeneficiariesByName;
    HashMap myBeneficiariesByName;
    AddMoneyToLinkedAccount  addMoneyToLinkedAccount;
    FundTransferFragment     fundTransferFragment;
    SelfBankBeneficiariesFragment selfBankBeneficiariesFragment;
    OtherBankBeneficiariesFragment  otherBankBeneficiariesFragment;
    PaySaveFragment          paySaveFragment;
    private Spinner transferTypesSpinner;
    private Spinner bankBeneficiariesSpinner;
    private Spinner myBeneficiariesSpinner;
    private Button submitButton;
    private Button addMoneyButton;
    private Button oldScreenButton;
    String customerAccountNo = "";
    private RecyclerView recyclerView;
    private GridLayoutManager gridLayoutManager;
    /**
     * Backs the grid adapter. It is created in onCreateView before loadBankBeneficiaries appends
     * to it, so each new view starts from an empty list.
     */
    List<ItemObject> bankBeneficiaryItems;

    public TransferBeneficiariesFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.transfer_beneficiaries, container, false);
        this.transferTypesSpinner    = (Spinner)view.findViewById(R.id.TransferTypes);
        this.bankBeneficiariesSpinner = (Spinner)view.findViewById(R.id.BankBeneficiaries);
        this.myBeneficiariesSpinner  = (Spinner)view.findViewById(R.id.MyBeneficiaries);
        this.submitButton            = (Button)view.findViewById(R.id.submit);
        this.oldScreenButton         = (Button)view.findViewById(R.id.oldscreen);
        this.addMoneyButton          = (Button)view.findViewById(R.id.AddMoney);
        this.recyclerView            = (RecyclerView) view.findViewById(R.id.recyclerView);
        this.recyclerView.setHasFixedSize(true);
        // The grid has five columns. spanCount below must stay equal to this, or the spacing
        // decoration computes columns that don't match the real layout.
        this.gridLayoutManager = new GridLayoutManager(getActivity(), 5);
        recyclerView.setLayoutManager(this.gridLayoutManager);

        int spanCount = 5;
        boolean includeEdge = true;
        // 8dp is converted to pixels once here, and the decoration reuses that pixel value for
        // every item.
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(spanCount, dpToPx(8), includeEdge));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        this.bankBeneficiaryItems   = new ArrayList<>();
        List<String> transferTypes = new ArrayList<>();
        // The add-money button stays visible only when the configured flag equals "YES", ignoring
        // case. A null or any other value hides it.
        if(!"YES".equalsIgnoreCase(ConfigurationReader.ADD_MONEY_ALLOWED)){
            this.addMoneyButton.setVisibility(View.GONE);
        }
        // The old-screen button is hidden on every view creation, so its click listener below
        // fires only if something makes the button visible again.
        this.oldScreenButton.setVisibility(View.GONE);
        // customerAccountNo must be set before the two loaders run, because both put it into their
        // requests as debitBankCustomerAccountNo.
        this.customerAccountNo = BankMillApplication.CustomerDefaultAccount;
        // Index 0 is only a prompt. navigateToSelectedTransfer matches the other two entries by
        // their exact text (trimmed, ignoring case), so these labels and those comparisons must
        // change together.
        transferTypes.add("Please Select Transfer Types.");
        transferTypes.add("Self Bank Transfers");
        transferTypes.add("Other Bank Transfers");
        ArrayAdapter transferTypesAdapter =new ArrayAdapter(this.getActivity(), android.R.layout.simple_spinner_item, transferTypes);
        transferTypesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.transferTypesSpinner.setAdapter(transferTypesAdapter);
        // Both loaders run on this call path while the view is being built. They need the
        // spinners, the RecyclerView and bankBeneficiaryItems assigned above.
        this.loadBankBeneficiaries();
        this.loadMyBeneficiaries();
        this.submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The result is a two-element list: a status, where "1" means a fragment was
                // opened, and a message. Any other status shows the message as a long toast.
                ArrayList statusSet = navigateToSelectedTransfer();
                String status = statusSet.get(0).toString();
                String message = statusSet.get(1).toString();
                if(status == null || !status.equalsIgnoreCase("1")){
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                }
            }
        });
        this.addMoneyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getArguments() can be null. The new fragment then receives null arguments and no
                // login values.
                Bundle getBundle = getArguments();
                if (getBundle != null) {
                    String mobileNumber = getBundle.getString("mobileNumber");
                    String password = getBundle.getString("password");
                    String bankName = getBundle.getString("bankName");
                    String loginId = getBundle.getString("account");
                    String strMode = getBundle.getString("strMode");
                    getBundle.putString("mobileNumber", mobileNumber);
                    getBundle.putString("bankName", bankName);
                    getBundle.putString("password", password);
                    getBundle.putString("account", loginId);

                }
                addMoneyToLinkedAccount = new AddMoneyToLinkedAccount();
                addMoneyToLinkedAccount.setArguments(getBundle);
                // replace() without addToBackStack, so Back does not return to this screen through
                // the fragment stack.
                getFragmentManager().beginTransaction().replace(R.id.main_fragment, addMoneyToLinkedAccount)
                        .commit();
            }
        });
        this.oldScreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                System.out.println("Temporay old screen called.");
                fundTransferFragment = new FundTransferFragment();
                getFragmentManager().beginTransaction().replace(R.id.main_fragment, fundTransferFragment)
                        .commit();
            }
        });
        return(view);
    }

    /**
     * Builds the bank-created beneficiary request from the account number and the login values in
     * the arguments. It parses the "accountsData" string from the response into the spinner,
     * bankBeneficiariesByName and the grid tiles. Any exception is caught, printed and reported
     * with a toast, leaving whatever views were already set.
     */
    void loadBankBeneficiaries() {
        String returnedValues = "";
        bankBeneficiariesByName = new HashMap();
        String beneficiaryDetails[];

        try
        {
            if("Bank Created".equalsIgnoreCase("Bank Created")){
                JSONObject sendCxsObjMmsInfo = new JSONObject();
                sendCxsObjMmsInfo.put("deliveryChannelInterface", "INTERNET BANKING");
            /** TRAILOR parameters **/
                sendCxsObjMmsInfo.put("BeneficiaryID", "");
                // Stays "" if onCreateView has not assigned the default account before this runs.
                sendCxsObjMmsInfo.put("debitBankCustomerAccountNo", customerAccountNo);

            if(""!=null && !"".trim().equals("") && !"".trim().equalsIgnoreCase("null"))
                sendCxsObjMmsInfo.put("deliveryChannelService", "");
            else
                sendCxsObjMmsInfo.put("deliveryChannelService", "getBankCreatedBeneficiaryDetails");

            /** END of TRAILOR Parameters **/
            String customerMobileNo = "";
            String loginId = "";
            String strPassword = "";
            // Without arguments, LoginId, LoginPassword and CustomerMobileNo are all sent as empty
            // strings. The mobile number serves as both the login id and the mobile number.
            Bundle getBundle = getArguments();
            if (getBundle != null) {
                loginId = getBundle.getString("mobileNumber");
                strPassword = getBundle.getString("password");
                customerMobileNo = loginId;
            }
            sendCxsObjMmsInfo  .put("LoginPassword", strPassword);
            sendCxsObjMmsInfo  .put("LoginId", loginId);
            sendCxsObjMmsInfo.put("CustomerMobileNo", customerMobileNo);

            JSONObject responseCxsObj = RequestAPI.sendRequest(sendCxsObjMmsInfo, "CxsGasTransaction");
            String errorCode = "";
            String errorMsg = "";
            String status = "";
            // A null response leaves returnedValues as "". Splitting that yields one empty record
            // with a single field, which the length check skips, so the spinner shows only its
            // header.
            if (responseCxsObj != null)
            {
                if (!responseCxsObj.isNull("errorCode")) {
                    errorCode = responseCxsObj.getString("errorCode");
                }
                if (!responseCxsObj.isNull("errorMesage")) {
                    errorMsg = responseCxsObj.getString("errorMesage");
                }
                if (!responseCxsObj.isNull("status")) {
                    status = responseCxsObj.getString("status");
                }
                if (!responseCxsObj.isNull("accountsData")) {
                    returnedValues = responseCxsObj.getString("accountsData");
                }
                else{
                    returnedValues = "";
                }
            }
            // Records are separated by "~" and fields by "`". For example, "7`N1`...~8`N2`..."
            // gives two records whose ids are 7 and 8 and whose display names are N1 and N2.
            beneficiaryDetails = returnedValues.split("~");
            List<String> bankBeneficiaries = new ArrayList<>();
            List<String> bankBeneficiaryDetails = new ArrayList<>();
            // Position 0 is a header, which is why navigation treats only positions above 0 as a
            // real beneficiary choice.
            bankBeneficiaries.add("Send and Receive");
            for(int jj = 0;jj < beneficiaryDetails.length;jj++){
                String returnValues1[] = beneficiaryDetails[jj].split("`");
                // A record needs at least two fields (id and name) to be used at all. Shorter
                // fragments, such as a trailing empty record, are dropped.
                if(returnValues1 != null && returnValues1.length > 1 && !returnValues1.equals("")){
                    bankBeneficiariesByName.put(returnValues1[1], returnValues1);
                    bankBeneficiaries.add(returnValues1[1]);
                    // Fields 15 to 17 are optional. For a short record each becomes "", and the
                    // tile filter below then rejects it because "" is not "YES".
                    String imageUrl = returnValues1.length > 15 ? returnValues1[15] : "";
                    String noOfFriends = returnValues1.length > 16 ? returnValues1[16] : "";
                    String forMobieNoSet = returnValues1.length > 17 ? returnValues1[17] : "";
                    // Five values per record are appended in a fixed order (id, name, image URL,
                    // friend count, flag). The stride-5 loop below depends on exactly that layout.
                    bankBeneficiaryDetails.add(returnValues1[0]);
                    bankBeneficiaryDetails.add(returnValues1[1]);
                    bankBeneficiaryDetails.add(imageUrl);
                    bankBeneficiaryDetails.add(noOfFriends);
                    bankBeneficiaryDetails.add(forMobieNoSet);
                }

            }

            ArrayAdapter transferTypesAdapter =new ArrayAdapter(this.getActivity(), android.R.layout.simple_spinner_item, bankBeneficiaries);
            transferTypesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            bankBeneficiariesSpinner.setAdapter(transferTypesAdapter);

            // Walks the flat list five at a time. For example, with two records, kk1 is 0 then 5,
            // reading indices 0..4 and then 5..9.
            for(int kk1=0;kk1 < bankBeneficiaryDetails.size();kk1 = kk1 + 5){
                String id = bankBeneficiaryDetails.get(kk1);
                String forMobileNo = bankBeneficiaryDetails.get(kk1 + 4);
                // Only records whose field 17 equals "YES", ignoring case, become grid tiles.
                // Every record still appears in the spinner and the map.
                if(forMobileNo != null && forMobileNo.equalsIgnoreCase("YES")) {
                    String name = bankBeneficiaryDetails.get(kk1 + 1);
                    String imageUrl = bankBeneficiaryDetails.get(kk1 + 2);
                    String noOfFriends = bankBeneficiaryDetails.get(kk1 + 3);
                    ItemObject objItem = new ItemObject();
                    objItem.set_id(id);
                    objItem.setName(name);
                    objItem.setImageUrl(imageUrl);
                    this.bankBeneficiaryItems.add(objItem);
                }
            }

            // Passing this fragment as the callback routes tile taps to onMethodCallback.
            SampleRecyclerViewAdapter mAdapter = new SampleRecyclerViewAdapter(getActivity(), bankBeneficiaryItems, TransferBeneficiariesFragment.this);
            this.recyclerView.setAdapter(mAdapter);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "Unable to load beneficiaries.", Toast.LENGTH_LONG).show();

        }
    }
    /**
     * Same request and parsing shape as loadBankBeneficiaries, but with the
     * "CustomerCreatedBankBeneficiary" service and no BeneficiaryID. Results fill only
     * myBeneficiariesByName and the second spinner, with no grid tiles.
     */
    private void loadMyBeneficiaries(){
        try
        {
            String returnedValues = "";
            String beneficiaryDetails[];
            myBeneficiariesByName = new HashMap();
            JSONObject sendCxsObjMmsInfo = new JSONObject();
            sendCxsObjMmsInfo.put("deliveryChannelInterface", "INTERNET BANKING");
            /** TRAILOR parameters **/
            sendCxsObjMmsInfo.put("debitBankCustomerAccountNo", customerAccountNo);

            sendCxsObjMmsInfo.put("deliveryChannelService", "CustomerCreatedBankBeneficiary");
            /** END of TRAILOR Parameters **/
            String customerMobileNo = "";
            String loginId = "";
            String strPassword = "";
            Bundle getBundle = getArguments();
            if (getBundle != null) {
                loginId = getBundle.getString("mobileNumber");
                strPassword = getBundle.getString("password");
                customerMobileNo = loginId;
            }
            sendCxsObjMmsInfo  .put("LoginPassword", strPassword);
            sendCxsObjMmsInfo  .put("LoginId", loginId);
            sendCxsObjMmsInfo.put("CustomerMobileNo", customerMobileNo);
            // Request failures or malformed JSON end up in the catch below, which shows the same
            // toast as the bank loader.
            JSONObject responseCxsObj = RequestAPI.sendRequest(sendCxsObjMmsInfo, "CxsGasTransaction");
            String errorCode = "";
            String errorMsg = "";
            String status = "";
            if (responseCxsObj != null)
            {
                if (!responseCxsObj.isNull("errorCode")) {
                    errorCode = responseCxsObj.getString("errorCode");
                }
                if (!responseCxsObj.isNull("errorMesage")) {
                    errorMsg = responseCxsObj.getString("errorMesage");
                }
                if (!responseCxsObj.isNull("status")) {
                    status = responseCxsObj.getString("status");
                }
                if (!responseCxsObj.isNull("accountsData")) {
                    returnedValues = responseCxsObj.getString("accountsData");
                }
                else{
                    returnedValues = "";
                }
            }
            // A record needs at least two fields. Its name (field 1) is the spinner text and the
            // map key, and the whole split array is the value.
            beneficiaryDetails = returnedValues.split("~");
            List<String> myBeneficiaries = new ArrayList<>();
            // Header at position 0, matching the "> 0" test used when navigating.
            myBeneficiaries.add("My Favorites");
            for(int jj = 0;jj < beneficiaryDetails.length;jj++){
                String returnValues1[] = beneficiaryDetails[jj].split("`");
                if(returnValues1 != null && returnValues1.length > 1) {
                    myBeneficiariesByName.put(returnValues1[1], returnValues1);
                    myBeneficiaries.add(returnValues1[1]);
                }
            }

            ArrayAdapter transferTypesAdapter =new ArrayAdapter(this.getActivity(), android.R.layout.simple_spinner_item, myBeneficiaries);
            transferTypesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            this.myBeneficiariesSpinner.setAdapter(transferTypesAdapter);
        }
        catch(Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "Unable to load beneficiaries.", Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Decides the next screen by priority. A chosen transfer type wins first, then a bank
     * beneficiary, then a customer beneficiary. If none is chosen, it returns status "0" with a
     * prompt message. The status and message come back as a two-element list for the submit
     * handler.
     */
    ArrayList navigateToSelectedTransfer(){
        ArrayList returnValueSet = new ArrayList();
        String status = "1";
        String message = "";
        // The transfer-type spinner always has three items, so it has a selected item here.
        // Position 0, the prompt, matches neither transfer label and falls through to the
        // beneficiary checks.
        String selectedTransferType = this.transferTypesSpinner.getSelectedItem().toString();
        String selectedBankBeneficiary = (String)this.bankBeneficiariesSpinner.getSelectedItem();
        String selectedMyBeneficiary = (String)this.myBeneficiariesSpinner.getSelectedItem();
        int selectedTransferTypesPosition = this.transferTypesSpinner.getSelectedItemPosition();
        int selectedBankBeneficiaryPosition = this.bankBeneficiariesSpinner.getSelectedItemPosition();
        int selectedMyBeneficiariesPosition = this.myBeneficiariesSpinner.getSelectedItemPosition();
        Bundle getBundle = getArguments();
        if (getBundle != null) {
            String mobileNumber = getBundle.getString("mobileNumber");
            String  password = getBundle.getString("password");
            String  bankName = getBundle.getString("bankName");
            String  loginId = getBundle.getString("account");
            String strMode = getBundle.getString("strMode");
            getBundle.putString("mobileNumber",mobileNumber);
            getBundle.putString("bankName",bankName);
            getBundle.putString("password", password);
            getBundle.putString("account", loginId);

        }
        // Self-bank and other-bank transfers open their own fragments with the arguments Bundle
        // unchanged, even if beneficiaries are also selected.
        if(selectedTransferType != null && selectedTransferType.trim().equalsIgnoreCase("Self Bank Transfers")){
            System.out.println("Self Bank Transfers");
            selfBankBeneficiariesFragment = new SelfBankBeneficiariesFragment();
            selfBankBeneficiariesFragment.setArguments(getBundle);
            getFragmentManager().beginTransaction().replace(R.id.main_fragment, selfBankBeneficiariesFragment)
                    .commit();
        }
        else if(selectedTransferType != null && selectedTransferType.trim().equalsIgnoreCase("Other Bank Transfers")){
            System.out.println("Other Bank Transfers");
            otherBankBeneficiariesFragment = new OtherBankBeneficiariesFragment();
            otherBankBeneficiariesFragment.setArguments(getBundle);
            getFragmentManager().beginTransaction().replace(R.id.main_fragment, otherBankBeneficiariesFragment)
                    .commit();
        }
        else if(selectedBankBeneficiaryPosition > 0)
        {
            String selectedBankBeneficiary1 = (String)this.bankBeneficiariesSpinner.getSelectedItem().toString();
            System.out.println("Bank Created Beneficiaries");
            paySaveFragment = new PaySaveFragment();
            if (getBundle != null)
            {
              getBundle.putString("CallingScreen", "TransferBeneficiariesFragment");
              getBundle.putString("New_Or_Registered_Detail", "NEW");
              // The spinner text is a key the loader also put into the map, so the lookup finds
              // the last record stored under that name.
              String beneDetails[] = (String[])bankBeneficiariesByName.get(selectedBankBeneficiary1);
              getBundle.putStringArray("BankBeneficiaries", beneDetails);
            }
            // The arguments Bundle is passed on itself, so the keys added above stay in it for
            // PaySaveFragment and any later reader of these arguments.
            paySaveFragment.setArguments(getBundle);
            getFragmentManager().beginTransaction().replace(R.id.main_fragment, paySaveFragment)
                    .commit();
        }
        else if( selectedMyBeneficiariesPosition > 0 )
        {
            System.out.println("My Beneficiaries");
            String selectedBeneficiary = (String)this.myBeneficiariesSpinner.getSelectedItem().toString();
            paySaveFragment = new PaySaveFragment();
            if (getBundle != null)
            {
                getBundle.putString("CallingScreen", "TransferBeneficiariesFragment");
                // "REGISTERED" and the "BenShortNameDetails" key mark a customer-created
                // beneficiary. The bank path uses "NEW" and "BankBeneficiaries".
                getBundle.putString("New_Or_Registered_Detail", "REGISTERED");
                String beneDetails[] = (String[])myBeneficiariesByName.get(selectedBeneficiary);
                getBundle.putStringArray("BenShortNameDetails", beneDetails);
            }
            paySaveFragment.setArguments(getBundle);
            getFragmentManager().beginTransaction().replace(R.id.main_fragment, paySaveFragment)
                    .commit();
        }
        else
        {
            status = "0";
            message = "Please select at least one type.";
        }
        returnValueSet.add(status);
        returnValueSet.add(message);
        return returnValueSet;
    }
    /**
     * Handles a grid tile tap the same way as choosing a bank beneficiary in the spinner. The
     * first argument is the key into bankBeneficiariesByName, so a record is found only when it
     * equals a beneficiary's name. Otherwise a null array is stored.
     */
    @Override
    public void onMethodCallback(String callingActivity, String id) {
        System.out.println("Bank Created Beneficiaries");
        paySaveFragment = new PaySaveFragment();
        Bundle getBundle = getArguments();
        if (getBundle != null)
        {
            getBundle.putString("CallingScreen", "TransferBeneficiariesFragment");
            getBundle.putString("New_Or_Registered_Detail", "NEW");
            String beneDetails[] = (String[])bankBeneficiariesByName.get(callingActivity);
            getBundle.putStringArray("BankBeneficiaries", beneDetails);
        }
        paySaveFragment.setArguments(getBundle);
        getFragmentManager().beginTransaction().replace(R.id.main_fragment, paySaveFragment)
                .commit();
    }

    /**
     * Converts density-independent pixels to pixels using the display density, rounded. For
     * example, 8dp at density 2.0 gives 16px, and at density 1.5 gives 12px.
     */
    private int dpToPx(int dp) {
        Resources r = getResources();
        int px = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
        return px;
    }

   /**
    * Adds even gaps around the cells of a grid with a fixed column count. The column is derived
    * from the adapter position, so it assumes every item spans one column.
    */
   public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

        private int spanCount;
        private int spacing;
        private boolean includeEdge;

        public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
            this.spanCount = spanCount;
            this.spacing = spacing;
            this.includeEdge = includeEdge;
        }

        /**
         * With includeEdge, the outer edges and every gap get the full spacing. Otherwise only the
         * gaps between cells do. Integer division spreads the spacing across columns so that each
         * pair of neighbouring cells sums to about one full spacing.
         */
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view);
            int column = position % spanCount; // item column

            if (includeEdge) {
                // Example with spacing 16 and spanCount 5. Column 0 gets left 16 and right 3.
                // Column 1 gets left 16 - 16/5 = 13 and right 32/5 = 6, so the gap between columns
                // 0 and 1 is 3 + 13 = 16. Column 4 gets left 16 - 64/5 = 4 and right 80/5 = 16.
                outRect.left = spacing - column * spacing / spanCount; // spacing - column * ((1f / spanCount) * spacing)
                outRect.right = (column + 1) * spacing / spanCount; // (column + 1) * ((1f / spanCount) * spacing)

                // Only the first row (positions 0 to spanCount-1) gets a top inset, and every item
                // gets a bottom inset, so each row gap is exactly one spacing.
                if (position < spanCount) { // top edge
                    outRect.top = spacing;
                }
                outRect.bottom = spacing; // item bottom
            } else {
                // Same example without edges. Column 0 gets left 0 and right 13, and column 1 gets
                // left 3, so the gap is again 16. Column 4 gets left 12 and right 16 - 80/5 = 0,
                // leaving the outer edges flush.
                outRect.left = column * spacing / spanCount; // column * ((1f / spanCount) * spacing)
                outRect.right = spacing - (column + 1) * spacing / spanCount; // spacing - (column + 1) * ((1f /    spanCount) * spacing)
                // Rows after the first get a top inset and no item gets a bottom one, so spacing
                // appears only between rows.
                if (position >= spanCount) {
                    outRect.top = spacing; // item top
                }
            }
        }
    }
}
