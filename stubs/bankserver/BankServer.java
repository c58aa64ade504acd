/*
 * Stand-in for the bank's server, for development and tests: not the real thing. It answers the
 * requests the BankMill app sends (shared/PROTOCOL.md) from its own state, which it loads at start
 * from bank-data.txt beside this file and then keeps in memory. JDK only, so it also runs standalone:
 *
 *   java -cp <classes> bankserver.BankServer [port, default 8089] [data file]
 *
 * and listens on http://127.0.0.1:<port>/BankMill/ (XMLMobileBankingServlet, WalletContacts,
 * WalletTransaction, CxsGasTransaction, and pay/<id> for the add-money card page it hands out).
 * Tests run it in-process with start(port) and read its state through the accessors below.
 */
package bankserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import bankserver.BankData.Account;
import bankserver.BankData.Agent;
import bankserver.BankData.Beneficiary;
import bankserver.BankData.Customer;
import bankserver.BankData.Txn;

public class BankServer {

    /** The data file, relative to the working directory (the project root). */
    public static final String DEFAULT_DATA = "stubs/bankserver/bank-data.txt";

    private static final DateTimeFormatter STMT_DATE = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH);
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");
    private static final String[] FINGERS = {"LeftIndexFinger1", "LeftIndexFinger2", "LeftIndexFinger3",
            "RightIndexFinger1", "RightIndexFinger2", "RightIndexFinger3"};
    private static final String LOGIN_FAILED = "Invalid Login Name or Password";

    private final BankData bank;
    private final HttpServer http;
    private final Random random = new Random();
    private final List<String> requests = new ArrayList<>();
    private final Set<String> posted = new HashSet<>();                     // ATRANS keys, for the duplicate check
    private final Map<String, String> otps = new HashMap<>();               // mobile -> last OTP
    private final Map<String, Map<String, String>> fingerprints = new HashMap<>(); // account -> templates
    private final Map<String, String[]> cardPayments = new HashMap<>();     // id -> account, amount, card end
    private int lastRef;

    private BankServer(BankData bank, int port) throws IOException {
        this.bank = bank;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/BankMill/", this::handle);
        http.start();
    }

    /** Starts on 127.0.0.1 and the port (0 = any free port) with the default data. */
    public static BankServer start(int port) throws IOException {
        return start(port, null);
    }

    public static BankServer start(int port, String dataFile) throws IOException {
        return new BankServer(BankData.load(dataFile), port);
    }

    public static void main(String[] args) throws IOException {
        BankServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089, args.length > 1 ? args[1] : null);
        System.out.println("Stand-in bank server listening on " + server.baseUrl());
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The config ServerURL for this server. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/BankMill/";
    }

    public void stop() {
        http.stop(0);
    }

    // ---- accessors for tests -------------------------------------------------------------------

    public synchronized double balance(String account) {
        return bank.accounts.get(account).balance;
    }

    public synchronized void setBalance(String account, double balance) {
        bank.accounts.get(account).balance = balance;
    }

    public synchronized String password(String mobile) {
        return bank.customers.get(mobile).password;
    }

    /** The last OTP made for a mobile, or null. */
    public synchronized String lastOtp(String mobile) {
        return otps.get(mobile);
    }

    /** Stored templates by request key (LeftIndexFinger1 .. RightIndexFinger3), or null. */
    public synchronized Map<String, String> fingerprints(String account) {
        Map<String, String> fp = fingerprints.get(account);
        return fp == null ? null : new LinkedHashMap<>(fp);
    }

    /** Posted transactions of an account as STMT rows: d MMM yyyy|description|CR or DR|amount|closing. */
    public synchronized List<String> transactions(String account) {
        List<String> rows = new ArrayList<>();
        for (Txn t : bank.accounts.get(account).txns) rows.add(row(t));
        return rows;
    }

    /** A customer's own beneficiaries, as the records the list services send. */
    public synchronized List<String> beneficiaries(String mobile) {
        List<String> rows = new ArrayList<>();
        for (String kind : new String[]{"SELF", "OTHER", "BANK"}) rows.addAll(customerBeneficiaries(mobile, kind));
        return rows;
    }

    public synchronized double agentDepositUsed() {
        return bank.agents.get(0).depositUsed;
    }

    public synchronized double agentWithdrawalUsed() {
        return bank.agents.get(0).withdrawalUsed;
    }

    /** Commands (XML) and services (JSON) received so far, in order. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    // ---- HTTP ----------------------------------------------------------------------------------

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/BankMill/".length());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        boolean xml = path.equals("XMLMobileBankingServlet");
        String type = xml ? "text/xml" : path.startsWith("pay/") ? "text/html" : "application/json";
        int status = 200;
        String reply;
        try {
            synchronized (this) {
                if (xml) reply = xmlRequest(query(exchange.getRequestURI().getRawQuery()));
                else if (path.equals("WalletContacts")) reply = walletContacts(new JsonReader(body).object());
                else if (path.equals("WalletTransaction")) reply = walletTransaction(new JsonReader(body).object());
                else if (path.equals("CxsGasTransaction")) reply = gasRequest(new JsonReader(body).object());
                else if (path.startsWith("pay/")) reply = cardPaymentPage(path.substring(4));
                else {
                    status = 404;
                    reply = "Not found: " + path;
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = xml ? 200 : 500;
            reply = xml ? xml("ERROR", 1, "Server error: " + e.getMessage()) : "Server error: " + e;
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw == null) return params;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    // ---- XML requests: Message = BANKMILL <bank> <command> <args...> ----------------------------

    private String xmlRequest(Map<String, String> params) {
        String mobile = params.getOrDefault("MobileNo", "");
        String[] w = params.getOrDefault("Message", "").split(" ", -1);
        String cmd = arg(w, 2);
        requests.add(cmd);
        if (!bank.bankName.equalsIgnoreCase(arg(w, 1))) return xml(cmd, 1, "Unknown bank " + arg(w, 1));
        switch (cmd) {
            case "AUTH": return auth(mobile, w);
            case "GA": return accounts(mobile, w);
            case "B": return balance(mobile, w);
            case "ALLALD": return linkedCustomers(mobile, w);
            case "ATRANS": return agentTransaction(mobile, w);
            case "ALD": return accountLookup(mobile, w);
            case "STMT": return statement(mobile, w);
            case "CPSSWRD": return changePassword(mobile, w);
            default: return xml(cmd, 1, "Unknown request " + cmd);
        }
    }

    /** AUTH password */
    private String auth(String mobile, String[] w) {
        Customer c = login(mobile, arg(w, 3));
        if (c == null) return xml("AUTH", 3, LOGIN_FAILED);
        String now = LocalDateTime.now().format(STAMP);
        String last = c.lastLogin.isEmpty() ? now : c.lastLogin;
        c.lastLogin = now;
        c.session = UUID.randomUUID().toString();
        return xml("AUTH", 0, bank.bankName + "," + bank.pin, "VERSION_NO", bank.version,
                "CUSTOMER_TRANSFER_TXN_ALLOWED", c.transferAllowed, "SESSION_ID", c.session,
                "SYSTEM_GENERATED_PASSWORD", c.systemGenerated, "LAST_LOGIN_DATE_TIME", last,
                "MOBILE_APP_OFF_LINE_TXN_ALLOWED", c.offlineAllowed, "MOBILE_APP_SEND_SMS_FROM_AGENT_MOBILE_DIRECTLY", "0");
    }

    /** GA password pin: the customer's accounts and, for an agent, its account, id and limits. */
    private String accounts(String mobile, String[] w) {
        Customer c = login(mobile, arg(w, 3));
        if (c == null) return xml("GA", 1, LOGIN_FAILED);
        List<String> rows = new ArrayList<>();
        for (Account a : bank.accounts.values()) {
            if (!a.owner.equals(mobile)) continue;
            String lastDate = a.txns.isEmpty() ? "" : a.txns.get(a.txns.size() - 1).date.format(DAY);
            rows.add(String.join("|", a.number, clean(a.name), money(a.balance), money(a.dailyLimit), lastDate, money(a.dailyLeft())));
        }
        Agent agent = bank.agentByMobile(mobile);
        List<String> f = new ArrayList<>(Arrays.asList("RESULTC", rows.isEmpty() ? "no account" : String.join(",", rows),
                "RESULTA", agent == null ? "no account" : agent.account, "RESULTD", c.defaultAccount,
                "RESULTAID", agent == null ? "" : String.valueOf(agent.id)));
        if (agent != null) {
            f.addAll(agentFields(agent));
            f.addAll(Arrays.asList("AGENT_WITHDRAWAL_START_DATE", agent.withdrawalStart, "AGENT_WITHDRAWAL_END_DATE", agent.withdrawalEnd,
                    "CAN_REGISTER_CUSTOMER_FINGERPRINTS", agent.canRegisterFingerprints));
        }
        return xml("GA", 0, "", f.toArray(new String[0]));
    }

    /** B account password pin */
    private String balance(String mobile, String[] w) {
        if (login(mobile, arg(w, 4)) == null) return xml("B", 1, LOGIN_FAILED);
        Account a = bank.accounts.get(arg(w, 3));
        if (a == null || !mayView(mobile, a)) return xml("B", 1, "Invalid Account");
        return xml("B", 0, money(a.balance));
    }

    /** ALLALD agentAccount password pin */
    private String linkedCustomers(String mobile, String[] w) {
        if (login(mobile, arg(w, 4)) == null) return xml("ALLALD", 1, LOGIN_FAILED);
        Agent agent = bank.agentByAccount(arg(w, 3));
        if (agent == null || !agent.mobile.equals(mobile)) {
            return xml("ALLALD", 0, "", "CUSTOMER_LINKED_ACS", "User is not an agent", "AGENT_ACCOUNT_NO", "");
        }
        List<String> rows = new ArrayList<>();
        for (String number : agent.linked) {
            Account a = bank.accounts.get(number);
            if (a != null) rows.add(String.join(",", a.number, money(a.balance), clean(a.product), clean(a.name),
                    a.withdrawalAllowed, a.oldNumber, money(a.overdraft)));
        }
        Account own = bank.accounts.get(agent.account);
        List<String> f = new ArrayList<>(Arrays.asList(
                "CUSTOMER_LINKED_ACS", rows.isEmpty() ? "ACCOUNT NOT LINKED WITH AGENT." : String.join("|", rows),
                "AGENT_ACCOUNT_NO", agent.account, "AGENT_ID", String.valueOf(agent.id), "PHONE_NO", agent.mobile,
                "AGENT_CURRENT_BALANCE", money(own.balance), "ACCOUNT_LIMIT", money(own.overdraft), "OLD_ACCOUNT_NO", own.oldNumber));
        f.addAll(agentFields(agent));
        return xml("ALLALD", 0, "", f.toArray(new String[0]));
    }

    /**
     * ATRANS agentId agentAccount customerAccount D|W amount description password pin duplicateFlag transDate.
     * D moves money from the agent's (or, with agent id 0, the customer's own) account to the customer
     * account, W the other way.
     */
    private String agentTransaction(String mobile, String[] w) {
        String agentId = arg(w, 3), type = arg(w, 6), description = clean(arg(w, 8).replace('~', ' ')).trim();
        if (login(mobile, arg(w, 9)) == null) return xml("ATRANS", 1, LOGIN_FAILED);
        Account agentAccount = bank.accounts.get(arg(w, 4)), customer = bank.accounts.get(arg(w, 5));
        double amount = amount(arg(w, 7));
        if (agentAccount == null || customer == null) return xml("ATRANS", 1, "Invalid Account");
        if (!type.equals("D") && !type.equals("W") || amount <= 0) return xml("ATRANS", 1, "Invalid transaction");
        Agent agent = null;
        if (!agentId.equals("0")) {
            agent = bank.agentByMobile(mobile);
            if (agent == null || !agentId.equals(String.valueOf(agent.id)) || !agent.account.equals(agentAccount.number)) {
                return xml("ATRANS", 1, "User is not an agent");
            }
        } else if (!agentAccount.owner.equals(mobile) || type.equals("W") && !customer.owner.equals(mobile)) {
            return xml("ATRANS", 1, "Invalid Account");
        }
        String key = String.join("|", agentId, agentAccount.number, customer.number, type, money(amount), description,
                transactionDay(arg(w, 12)).toString());
        if (!arg(w, 11).equals("1") && posted.contains(key)) {
            return atransReply(2, "Duplicate transaction", agent, agentAccount, customer);
        }
        boolean deposit = type.equals("D");
        Account debit = deposit ? agentAccount : customer, credit = deposit ? customer : agentAccount;
        String error = null;
        if (agent != null) {
            agent.rollDay();
            if (amount > agent.singleLimit) error = "Amount exceeds single transaction limit";
            else if (deposit && agent.depositUsed + amount > agent.depositLimit) error = "Agent deposit limit exceeded";
            else if (!deposit && !"YES".equalsIgnoreCase(agent.withdrawalAllowed)) error = "Withdrawal by agent not allowed";
            else if (!deposit && agent.withdrawalUsed + amount > agent.withdrawalLimit) error = "Agent withdrawal limit exceeded";
        } else if (amount > debit.dailyLeft()) {
            error = "Daily transaction limit exceeded";
        }
        if (error == null && !deposit && !"YES".equalsIgnoreCase(customer.withdrawalAllowed)) error = "Product withdrawal not allowed";
        if (error == null && debit.balance + debit.overdraft < amount) {
            error = agent == null ? "Insufficient balance" : "Insufficient balance in " + (deposit ? "agent" : "customer") + " account";
        }
        if (error != null) return atransReply(1, error, agent, agentAccount, customer);
        post(debit, "DR", amount, description);
        post(credit, "CR", amount, description);
        if (agent == null) debit.usedToday += amount;
        else if (deposit) agent.depositUsed += amount;
        else agent.withdrawalUsed += amount;
        posted.add(key);
        return atransReply(0, "Transaction successful Ref No. " + ref(), agent, agentAccount, customer);
    }

    private String atransReply(int code, String result, Agent agent, Account loggedIn, Account beneficiary) {
        List<String> f = new ArrayList<>();
        if (agent != null) f.addAll(agentFields(agent));
        f.addAll(Arrays.asList("BENEFICIARY_CUSTOMER_ACC_BALANCE", money(beneficiary.balance),
                "LOGGED_IN_CUSTOMER_BALANCE", money(loggedIn.balance),
                "LOGGED_IN_CUSTOMER_DAILY_TRANS_LIMIT", money(loggedIn.dailyLimit),
                "LOGGED_IN_CUSTOMER_DAILY_TRANS_LIMIT_LEFT", money(loggedIn.dailyLeft()),
                "LOGGED_IN_CUSTOMER_LAST_TRANS_DATE", LocalDate.now().format(DAY)));
        return xml("ATRANS", code, result, f.toArray(new String[0]));
    }

    /** ALD account D useOldAccount(Y|N) password pin channel */
    private String accountLookup(String mobile, String[] w) {
        if (login(mobile, arg(w, 6)) == null) return xml("ALD", 1, LOGIN_FAILED);
        Account a = arg(w, 5).equalsIgnoreCase("Y") ? bank.accountByOldNumber(arg(w, 3)) : bank.accounts.get(arg(w, 3));
        if (a == null) return xml("ALD", 1, "Invalid Account");
        Agent agent = bank.agentByMobile(mobile);
        boolean linked = agent != null && agent.linked.contains(a.number);
        String result = String.join(",", linked ? "LINKED ACCOUNT" : "ACCOUNT", clean(a.name), money(a.balance), clean(a.product),
                agent == null ? "0" : String.valueOf(agent.id), a.withdrawalAllowed, a.owner);
        return xml("ALD", 0, result, "ACCOUNT_NO", a.number);
    }

    /** STMT account fromDate toDate password pin (dates yyyy-MM-dd, both included) */
    private String statement(String mobile, String[] w) {
        if (login(mobile, arg(w, 6)) == null) return xml("STMT", 1, LOGIN_FAILED);
        Account a = bank.accounts.get(arg(w, 3));
        if (a == null || !mayView(mobile, a)) return xml("STMT", 1, "Invalid Account");
        LocalDate from, to;
        try {
            from = LocalDate.parse(arg(w, 4));
            to = LocalDate.parse(arg(w, 5));
        } catch (DateTimeParseException e) {
            return xml("STMT", 1, "Invalid date");
        }
        List<String> rows = new ArrayList<>();
        for (Txn t : a.txns) if (!t.date.isBefore(from) && !t.date.isAfter(to)) rows.add(row(t));
        return xml("STMT", 0, rows.isEmpty() ? "No Transaction found for Account." : String.join(",", rows));
    }

    /** CPSSWRD oldPassword newPassword pin */
    private String changePassword(String mobile, String[] w) {
        Customer c = login(mobile, arg(w, 3));
        if (c == null) return xml("CPSSWRD", 1, "Incorrect old password");
        String password = arg(w, 4);
        if (password.length() < 6 || !password.matches("[a-zA-Z0-9!@#$_]*")) return xml("CPSSWRD", 1, "Invalid new password");
        c.password = password;
        c.systemGenerated = "NO";
        return xml("CPSSWRD", 0, "Password changed successfully");
    }

    // ---- wallet (JSON) -------------------------------------------------------------------------

    private String walletContacts(Map<String, String> j) {
        requests.add("WalletContacts");
        List<String> phones = new ArrayList<>();
        for (String[] wallet : bank.wallets) if (wallet[0].equals(s(j, "accountNO"))) phones.add(wallet[1]);
        List<String> providers = bank.bankName.equalsIgnoreCase(s(j, "organizationCode")) ? bank.providers : List.of();
        return json("telephoneNum", String.join("~~", phones), "walletProviderCode", String.join("~~", providers));
    }

    private String walletTransaction(Map<String, String> j) {
        requests.add("WalletTransaction");
        Customer c = login(s(j, "SourcePhoneNumber"), s(j, "Password"));
        if (c == null) return json("responseCode", "1", "responseMessage", LOGIN_FAILED);
        if (!c.session.equals(s(j, "SessionId"))) return json("responseCode", "1", "responseMessage", "Session expired, please login again");
        Account a = bank.accounts.get(s(j, "CustomerAccNo"));
        if (a == null || !a.owner.equals(c.mobile)) return json("responseCode", "1", "responseMessage", "Invalid Account");
        double amount = amount(s(j, "amount"));
        if (amount <= 0) return json("responseCode", "1", "responseMessage", "Invalid amount");
        String msisdn = s(j, "msisdn").trim(), provider = s(j, "walletProviderCode").trim(), type = s(j, "transactionType");
        String error = null;
        if (type.equals("Deposit to Wallet")) {
            if (!msisdn.matches("\\d{9,15}")) error = "Invalid phone number";
            else if (!bank.providers.contains(provider)) error = "Invalid wallet provider";
            else if (amount > a.dailyLeft()) error = "Daily transaction limit exceeded";
            else if (a.balance + a.overdraft < amount) error = "Insufficient balance";
            if (error != null) return json("responseCode", "1", "responseMessage", error);
            post(a, "DR", amount, "DEPOSIT TO WALLET " + msisdn + " " + provider);
            a.usedToday += amount;
            for (String[] wallet : bank.wallets) {
                if (wallet[1].equals(msisdn) && wallet[2].equals(provider)) wallet[3] = money(Double.parseDouble(wallet[3]) + amount);
            }
            return json("responseCode", "0", "responseMessage", "Deposit to wallet " + msisdn + " successful Ref No. " + ref());
        }
        if (type.equals("Payment from Wallet")) {
            String[] wallet = null;
            for (String[] candidate : bank.wallets) if (candidate[0].equals(a.number) && candidate[1].equals(msisdn)) wallet = candidate;
            if (wallet == null) error = "Phone number not linked with account";
            else if (Double.parseDouble(wallet[3]) < amount) error = "Insufficient wallet balance";
            if (error != null) return json("responseCode", "1", "responseMessage", error);
            wallet[3] = money(Double.parseDouble(wallet[3]) - amount);
            post(a, "CR", amount, "PAYMENT FROM WALLET " + msisdn);
            return json("responseCode", "0", "responseMessage", "Payment from wallet " + msisdn + " successful Ref No. " + ref());
        }
        return json("responseCode", "1", "responseMessage", "Invalid transaction type");
    }

    // ---- CxsGasTransaction (JSON): deliveryChannelService names the service ---------------------

    private String gasRequest(Map<String, String> j) {
        String service = s(j, "deliveryChannelService");
        requests.add(service);
        Customer c = login(s(j, "LoginId"), s(j, "LoginPassword"));
        if (c == null) return gas("0", "1", LOGIN_FAILED);
        switch (service) {
            case "GenerateOTP": {
                String to = s(j, "CustomerMobileNo");
                if (to.isEmpty() || to.equals("0")) return gas("0", "1", "Mobile No. is not registered for OTP");
                String otp = String.format("%06d", random.nextInt(1000000));
                otps.put(to, otp);
                return gas("1", "0", "OTP sent to " + to, "accountsData", otp);
            }
            case "GET_FINGER_PRINT": {
                Map<String, String> fp = fingerprints.get(s(j, "creditBankCustomerAccountNo"));
                if (fp == null) return gas("0", "1", "Finger prints are not registered for this account");
                List<String> f = new ArrayList<>();
                for (String finger : FINGERS) f.addAll(Arrays.asList(finger.replace("Finger", "FingerData"), fp.get(finger)));
                return gas("1", "0", "", f.toArray(new String[0]));
            }
            case "ADD_FINGER_PRINT": return addFingerprints(c, j);
            case "CustomerCreatedSelfBankBeneficiary": return list(customerBeneficiaries(c.mobile, "SELF"));
            case "CustomerCreatedOtherBankBeneficiary": return list(customerBeneficiaries(c.mobile, "OTHER"));
            case "CustomerCreatedBankBeneficiary":
            case "CustomerCreatedBeneficiary": return list(customerBeneficiaries(c.mobile, "BANK"));
            case "getBankCreatedBeneficiaryDetails": {
                List<String> rows = new ArrayList<>();
                String id = s(j, "BeneficiaryID");
                for (String[] b : bank.bankBeneficiaries) if (id.isEmpty() || b[0].equals(id)) rows.add(String.join("`", b));
                return list(rows);
            }
            case "getBankNames": return list(records(bank.bankNames));
            case "SelfBankPaymentMethodDetails": return list(payMethods("SELF"));
            case "BeneficiaryPaymentMethod": {
                String id = s(j, "BeneficiaryID");
                return list(payMethods(bank.bankBeneficiary(id) != null ? id : s(j, "FundTransferTo").equals("OtherBank") ? "OTHER" : "SELF"));
            }
            case "BeneficiaryInvoices": return list(records(bank.invoices));
            case "BeneficiaryFundSourceType": return list(records(bank.fundSources));
            case "AddBeneficiary": return addBeneficiary(c, j);
            case "Inter Account Transfer": return transfer(c, j, false);
            case "Inter Bank Transfer": return transfer(c, j, true);
            case "InterBank_GhanaBanks_AccountName_Validation": return ghanaNameCheck(c, j);
            case "AddMoneyDetailsValidation": return addMoney(c, j);
            default: return gas("0", "1", "Unknown service " + service);
        }
    }

    private String addFingerprints(Customer c, Map<String, String> j) {
        String account = s(j, "creditBankCustomerAccountNo");
        if (!bank.accounts.containsKey(account)) return gas("0", "1", "Invalid Account");
        Agent agent = bank.agentByMobile(c.mobile);
        if (agent == null || !"YES".equalsIgnoreCase(agent.canRegisterFingerprints)) return gas("0", "1", "Not allowed to register finger prints");
        Map<String, String> fp = new LinkedHashMap<>();
        for (String finger : FINGERS) {
            if (s(j, finger).isEmpty()) return gas("0", "1", "All six finger prints are required");
            fp.put(finger, s(j, finger));
        }
        fingerprints.put(account, fp);
        return gas("1", "0", "Finger prints registered for " + account, "bankmillUTR", ref());
    }

    private String addBeneficiary(Customer c, Map<String, String> j) {
        String nick = clean(s(j, "AddBeneficiaryNickName")).trim(), account = s(j, "creditBankCustomerAccountNo").trim();
        if (nick.isEmpty()) return gas("0", "1", "Please enter nick name");
        for (Beneficiary b : bank.beneficiaries) {
            if (b.owner.equals(c.mobile) && b.fields[1].equalsIgnoreCase(nick)) return gas("0", "1", "Beneficiary nick name already exists");
        }
        String[] f = new String[17];
        Arrays.fill(f, "");
        String kind;
        if (s(j, "BeneficiaryBankType").equalsIgnoreCase("Bank Created")) {
            String[] ben = bank.bankBeneficiary(s(j, "BeneficiaryID"));
            if (ben == null) return gas("0", "1", "Please select a beneficiary");
            String number = s(j, "BeneficiaryGenUniqueCustCode").isEmpty() ? account : s(j, "BeneficiaryGenUniqueCustCode").trim();
            if (number.isEmpty()) return gas("0", "1", "Please enter " + ben[12]);
            kind = "BANK";
            String[] copy = {ben[0], number, "", ben[10], ben[11], ben[12], ben[13], "", ben[2], ben[3], "", ben[1]};
            System.arraycopy(copy, 0, f, 3, copy.length);
        } else {
            if (account.isEmpty()) return gas("0", "1", "Please enter account number");
            String bankFullName = s(j, "BeneficiaryBankFullName"), ifsc = s(j, "externalBankIFSCCode");
            boolean other = !bankFullName.isEmpty() || !ifsc.isEmpty() || !bank.accounts.containsKey(account);
            String bankCode = bank.bankName;
            for (String[] b : bank.bankNames) if (b[1].equalsIgnoreCase(bankFullName)) bankCode = b[0];
            kind = other ? "OTHER" : "SELF";
            String[] copy = {"0", account, "", "", "", "null", "DESTINATION ACCOUNT ID BASED", "", bankCode, "", ifsc,
                    other ? bankFullName : bank.bankName};
            System.arraycopy(copy, 0, f, 3, copy.length);
        }
        f[0] = String.valueOf(1001 + bank.beneficiaries.size());
        f[1] = nick;
        f[2] = clean(s(j, "creditBankCustomerAccountName"));
        f[5] = clean(s(j, "AddBeneficiaryEmailID"));
        f[10] = clean(s(j, "AddBeneficiaryRemarks"));
        f[15] = clean(s(j, "AddBENEFICIARY_MMID"));
        f[16] = clean(s(j, "BeneficiaryMobileNo"));
        bank.beneficiaries.add(new Beneficiary(c.mobile, kind, f));
        return gas("1", "0", "Beneficiary " + nick + " added successfully.");
    }

    /**
     * Inter Account Transfer (credit an account in this bank, or an outside one through a payment
     * method other than Self Bank) and Inter Bank Transfer (to another bank: debit only). A bank-created
     * beneficiary is paid into its collection account either way.
     */
    private String transfer(Customer c, Map<String, String> j, boolean interBank) {
        Account debit = bank.accounts.get(s(j, "debitBankCustomerAccountNo"));
        if (debit == null || !debit.owner.equals(c.mobile)) return gas("0", "1", "Invalid debit account");
        double amount = amount(s(j, "amount"));
        if (amount <= 0) return gas("0", "1", "Invalid amount");
        String[] method = null;
        for (String[] m : bank.payMethods) if (m[1].equals(s(j, "PaymentMethodsId"))) method = m;
        if (method != null && (amount < Double.parseDouble(method[7]) || amount > Double.parseDouble(method[8]))) {
            return gas("0", "1", "Amount must be between " + method[7] + " and " + method[8]);
        }
        String[] ben = bank.bankBeneficiary(s(j, "BeneficiaryID"));
        String creditNo = ben != null ? ben[4] : s(j, interBank ? "externalBankAccountNo" : "creditBankCustomerAccountNo").trim();
        Account credit = ben != null || !interBank ? bank.accounts.get(creditNo) : null;
        boolean outside = interBank || method != null && !method[2].equalsIgnoreCase("Self Bank");
        if (creditNo.isEmpty() || credit == null && !outside || credit == debit) return gas("0", "1", "Invalid beneficiary account");
        if (amount > debit.dailyLeft()) return gas("0", "1", "Daily transaction limit exceeded");
        if (debit.balance + debit.overdraft < amount) return gas("0", "1", "Insufficient balance");
        String utr = ref();
        String narration = s(j, "FATRANSNarration").trim();
        if (narration.isEmpty()) narration = ben != null ? ben[1] + " " + s(j, "BeneficiaryGenUniqueCustCode") : "TRF TO " + creditNo;
        post(debit, "DR", amount, narration + " UTR " + utr);
        debit.usedToday += amount;
        if (credit != null) post(credit, "CR", amount, "TRF FROM " + debit.number + " UTR " + utr);
        bank.invoices.removeIf(invoice -> invoice[0].equals(s(j, "BeneficiaryInvoicesDetailsId")));
        return gas("1", "0", "Transaction Successful.", "bankmillUTR", utr);
    }

    /** accountsData: responseCode#responseDesc#accountName#accountName (blank: unknown)#status text#gasUTR#gasUTR */
    private String ghanaNameCheck(Customer c, Map<String, String> j) {
        Account debit = bank.accounts.get(s(j, "debitBankCustomerAccountNo"));
        if (debit == null || !debit.owner.equals(c.mobile)) return gas("0", "1", "Invalid debit account");
        String[] found = null;
        for (String[] e : bank.externalAccounts) if (e[1].equals(s(j, "externalBankAccountNo").trim())) found = e;
        String utr = ref();
        String data = found == null
                ? String.join("#", "01", "FAILED", "", "", "Beneficiary account not found", "", utr)
                : String.join("#", "00", "SUCCESS", clean(found[2]), clean(found[2]), "Beneficiary name found", utr, utr);
        return gas("1", "0", "", "accountsData", data);
    }

    /** accountsData: x#200#<card page URL>#message, or x#400#message#message */
    private String addMoney(Customer c, Map<String, String> j) {
        Account a = bank.accounts.get(s(j, "creditBankCustomerAccountNo"));
        double amount = amount(s(j, "amount"));
        String card = s(j, "debitCardNo").replace(" ", ""), month = s(j, "exp_month"), year = s(j, "exp_year");
        String error = null;
        if (a == null || !a.owner.equals(c.mobile)) error = "Invalid account";
        else if (amount <= 0) error = "Invalid amount";
        else if (s(j, "cardHolderName").trim().isEmpty()) error = "Please enter card holder name";
        else if (!card.matches("\\d{13,19}")) error = "Invalid card number";
        else if (!s(j, "cvv").matches("\\d{3,4}")) error = "Invalid CVV";
        else if (!month.matches("0[1-9]|1[0-2]") || !year.matches("\\d{2}")
                || YearMonth.of(2000 + Integer.parseInt(year), Integer.parseInt(month)).isBefore(YearMonth.now())) {
            error = "Invalid card expiry date";
        }
        if (error != null) return gas("0", "1", error, "accountsData", "x#400#" + error + "#" + error);
        String id = ref();
        cardPayments.put(id, new String[]{a.number, money(amount), card.substring(card.length() - 4)});
        return gas("1", "0", "", "accountsData", "x#200#" + baseUrl() + "pay/" + id + "#Complete the card payment in the browser");
    }

    /** The card page that AddMoneyDetailsValidation sends the customer to: opening it completes the payment. */
    private String cardPaymentPage(String id) {
        requests.add("pay");
        String[] payment = cardPayments.remove(id);
        if (payment == null) return "<html><body><p>Payment not found or already completed.</p></body></html>";
        post(bank.accounts.get(payment[0]), "CR", Double.parseDouble(payment[1]), "ADD MONEY FROM CARD XXXX" + payment[2]);
        return "<html><body><p>Payment of " + payment[1] + " to account " + payment[0] + " completed. Ref No. " + id + "</p></body></html>";
    }

    // ---- state helpers -------------------------------------------------------------------------

    private Customer login(String mobile, String password) {
        Customer c = bank.customers.get(mobile);
        return c != null && c.password != null && c.password.equals(password) ? c : null;
    }

    /** The owner, or the agent the account is linked with. */
    private boolean mayView(String mobile, Account a) {
        Agent agent = bank.agentByMobile(mobile);
        return a.owner.equals(mobile) || agent != null && agent.linked.contains(a.number);
    }

    private static void post(Account a, String type, double amount, String description) {
        a.balance += type.equals("CR") ? amount : -amount;
        a.txns.add(new Txn(LocalDate.now(), clean(description), type, amount, a.balance));
    }

    private static List<String> agentFields(Agent a) {
        a.rollDay();
        return Arrays.asList("OFFLINE_AGENT_COLLECTION_WITHDRAWAL_LIMIT", money(a.offlineWithdrawal),
                "OFFLINE_AGENT_COLLECTION_DEPOSIT_LIMIT", money(a.offlineDeposit),
                "AGENT_WITHDRAWAL_AMOUNT_LIMIT", money(a.withdrawalLimit), "AGENT_WITHDRAWAL_AMOUNT_LIMIT_USED", money(a.withdrawalUsed),
                "AGENT_DEPOSIT_AMOUNT_LIMIT", money(a.depositLimit), "AGENT_DEPOSIT_AMOUNT_LIMIT_USED", money(a.depositUsed),
                "SINGLE_TRANSACTION_AMOUNT_LIMIT", money(a.singleLimit), "WITHDRAWAL_BY_AGENT_ALLOWED", a.withdrawalAllowed);
    }

    private List<String> customerBeneficiaries(String mobile, String kind) {
        List<String> rows = new ArrayList<>();
        for (Beneficiary b : bank.beneficiaries) {
            if (b.owner.equals(mobile) && b.kind.equals(kind)) rows.add(String.join("`", b.fields) + "`" + kind);
        }
        return rows;
    }

    /** Payment methods (layout P) whose scope holds the word: SELF, OTHER or a bank-created beneficiary id. */
    private List<String> payMethods(String scope) {
        List<String> rows = new ArrayList<>();
        for (String[] m : bank.payMethods) {
            if (Arrays.asList(m[0].split(" ")).contains(scope)) rows.add(String.join("`", Arrays.copyOfRange(m, 1, m.length)));
        }
        return rows;
    }

    private static List<String> records(List<String[]> rows) {
        List<String> out = new ArrayList<>();
        for (String[] r : rows) out.add(String.join("`", r));
        return out;
    }

    /** The day of an ATRANS transDate (epoch ms); today when it is not a number. */
    private static LocalDate transactionDay(String epochMillis) {
        try {
            return Instant.ofEpochMilli(Long.parseLong(epochMillis)).atZone(ZoneId.systemDefault()).toLocalDate();
        } catch (NumberFormatException e) {
            return LocalDate.now();
        }
    }

    private String ref() {
        return "BM" + LocalDate.now().format(DateTimeFormatter.ofPattern("yyMMdd")) + String.format("%06d", ++lastRef);
    }

    // ---- formats -------------------------------------------------------------------------------

    private static String row(Txn t) {
        return String.join("|", t.date.format(STMT_DATE), t.description, t.type, money(t.amount), money(t.closing));
    }

    private static String money(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    /** A positive amount, or -1 when the text is no number. */
    private static double amount(String text) {
        try {
            double value = Double.parseDouble(text.trim());
            return Double.isFinite(value) ? value : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Drops the characters the app's replies use as separators (, | ` ~ #). */
    private static String clean(String text) {
        return text.replaceAll("[,|`~#]", " ");
    }

    private static String arg(String[] words, int index) {
        return index < words.length ? words[index] : "";
    }

    private static String s(Map<String, String> json, String key) {
        return json.getOrDefault(key, "");
    }

    private static String xml(String cmd, int code, String result, String... fields) {
        StringBuilder b = new StringBuilder("<ROOT><RESPONSE>");
        element(b, "RESPONSEID", cmd);
        element(b, "RESULT", result);
        element(b, "ERRORCODE", String.valueOf(code));
        for (int i = 0; i < fields.length; i += 2) element(b, fields[i], fields[i + 1]);
        return b.append("</RESPONSE></ROOT>").toString();
    }

    private static void element(StringBuilder b, String tag, String value) {
        b.append('<').append(tag).append('>')
                .append(value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
                .append("</").append(tag).append('>');
    }

    /** A CxsGasTransaction reply: status ("0" = failed), errorCode, errorMesage and more pairs. */
    private static String gas(String status, String errorCode, String message, String... more) {
        List<String> kv = new ArrayList<>(Arrays.asList("status", status, "errorCode", errorCode, "errorMesage", message));
        kv.addAll(Arrays.asList(more));
        return json(kv.toArray(new String[0]));
    }

    /** A list reply: records joined by ~, their fields by a backtick. */
    private static String list(List<String> records) {
        return gas("1", "0", "", "accountsData", String.join("~", records));
    }

    /** A flat JSON object of string values from key, value pairs. */
    static String json(String... kv) {
        StringBuilder b = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2) {
            b.append(i == 0 ? "" : ",").append(quote(kv[i])).append(':').append(quote(kv[i + 1]));
        }
        return b.append('}').toString();
    }

    private static String quote(String value) {
        StringBuilder b = new StringBuilder("\"");
        for (char ch : value.toCharArray()) {
            if (ch == '"' || ch == '\\') b.append('\\').append(ch);
            else if (ch < 0x20) b.append(String.format("\\u%04x", (int) ch));
            else b.append(ch);
        }
        return b.append('"').toString();
    }

    /** Reads the flat JSON objects the app sends: string, number, true/false and null values, as text (null left out). */
    static final class JsonReader {
        private final String text;
        private int at;

        JsonReader(String text) {
            this.text = text;
        }

        Map<String, String> object() {
            Map<String, String> values = new HashMap<>();
            next('{');
            if (peek() == '}') {
                at++;
                return values;
            }
            do {
                String key = string();
                next(':');
                String value = peek() == '"' ? string() : literal();
                if (value != null) values.put(key, value);
            } while (next(',', '}') == ',');
            return values;
        }

        private char peek() {
            while (Character.isWhitespace(text.charAt(at))) at++;
            return text.charAt(at);
        }

        private char next(char... allowed) {
            char ch = peek();
            at++;
            for (char a : allowed) if (a == ch) return ch;
            throw new IllegalArgumentException("JSON: unexpected '" + ch + "' at " + (at - 1));
        }

        private String string() {
            next('"');
            StringBuilder b = new StringBuilder();
            for (char ch = text.charAt(at++); ch != '"'; ch = text.charAt(at++)) {
                if (ch != '\\') {
                    b.append(ch);
                    continue;
                }
                ch = text.charAt(at++);
                switch (ch) {
                    case 'n': b.append('\n'); break;
                    case 't': b.append('\t'); break;
                    case 'r': b.append('\r'); break;
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'u': b.append((char) Integer.parseInt(text.substring(at, at + 4), 16)); at += 4; break;
                    default: b.append(ch);
                }
            }
            return b.toString();
        }

        private String literal() {
            int start = at;
            while (",}".indexOf(text.charAt(at)) < 0) at++;
            String value = text.substring(start, at).trim();
            return value.equals("null") ? null : value;
        }
    }
}
