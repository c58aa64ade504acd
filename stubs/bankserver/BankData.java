/*
 * State of the stand-in bank server (BankServer), for development and tests: not the real bank.
 * Read from bank-data.txt (format described in that file) and kept in memory.
 */
package bankserver;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class BankData {

    static final class Customer {
        String mobile, password, name, transferAllowed, offlineAllowed, systemGenerated, defaultAccount;
        String session = "", lastLogin = "";
    }

    static final class Account {
        String number, owner, name, product, oldNumber, withdrawalAllowed;
        double balance, dailyLimit, overdraft, usedToday;
        LocalDate usedDay = LocalDate.now();
        final List<Txn> txns = new ArrayList<>();

        /** What is left of today's limit for debits the customer makes himself. */
        double dailyLeft() {
            if (!LocalDate.now().equals(usedDay)) {
                usedDay = LocalDate.now();
                usedToday = 0;
            }
            return dailyLimit - usedToday;
        }
    }

    static final class Txn {
        final LocalDate date;
        final String description, type;
        final double amount;
        double closing;

        Txn(LocalDate date, String description, String type, double amount, double closing) {
            this.date = date;
            this.description = description;
            this.type = type;
            this.amount = amount;
            this.closing = closing;
        }
    }

    static final class Agent {
        int id;
        String mobile, account, withdrawalAllowed, withdrawalStart, withdrawalEnd, canRegisterFingerprints;
        double depositLimit, depositUsed, withdrawalLimit, withdrawalUsed, singleLimit, offlineDeposit, offlineWithdrawal;
        List<String> linked = new ArrayList<>();
        LocalDate usedDay = LocalDate.now();

        /** Limit usage is per day. */
        void rollDay() {
            if (!LocalDate.now().equals(usedDay)) {
                usedDay = LocalDate.now();
                depositUsed = 0;
                withdrawalUsed = 0;
            }
        }
    }

    /** A customer-created beneficiary: its owner, kind (SELF, OTHER, BANK) and 17 fields. */
    static final class Beneficiary {
        final String owner, kind;
        final String[] fields;

        Beneficiary(String owner, String kind, String[] fields) {
            this.owner = owner;
            this.kind = kind;
            this.fields = fields;
        }
    }

    String bankName, pin, version;
    final Map<String, Customer> customers = new LinkedHashMap<>();
    final Map<String, Account> accounts = new LinkedHashMap<>();
    final List<Agent> agents = new ArrayList<>();
    final List<String[]> bankNames = new ArrayList<>();
    final List<String[]> externalAccounts = new ArrayList<>();   // bank code, account, name
    final List<String[]> bankBeneficiaries = new ArrayList<>();  // 18 fields
    final List<Beneficiary> beneficiaries = new ArrayList<>();
    final List<String[]> payMethods = new ArrayList<>();         // scope + 10 fields
    final List<String[]> invoices = new ArrayList<>();           // id, number, amount
    final List<String[]> fundSources = new ArrayList<>();        // id, name
    final List<String> providers = new ArrayList<>();
    final List<String[]> wallets = new ArrayList<>();            // account, phone, provider, balance

    Agent agentByMobile(String mobile) {
        for (Agent a : agents) if (a.mobile.equals(mobile)) return a;
        return null;
    }

    Agent agentByAccount(String account) {
        for (Agent a : agents) if (a.account.equals(account)) return a;
        return null;
    }

    Account accountByOldNumber(String old) {
        for (Account a : accounts.values()) if (!old.isEmpty() && old.equals(a.oldNumber)) return a;
        return null;
    }

    String[] bankBeneficiary(String id) {
        for (String[] b : bankBeneficiaries) if (b[0].equals(id)) return b;
        return null;
    }

    /** Reads the data file at path, or with a null path the default file, else the classpath copy. */
    static BankData load(String path) throws IOException {
        Path file = Paths.get(path != null ? path : BankServer.DEFAULT_DATA);
        List<String> lines;
        if (Files.exists(file)) {
            lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        } else {
            InputStream in = path == null ? BankData.class.getResourceAsStream("bank-data.txt") : null;
            if (in == null) throw new FileNotFoundException(file.toAbsolutePath().toString());
            try (InputStream stream = in) {
                lines = Arrays.asList(new String(stream.readAllBytes(), StandardCharsets.UTF_8).split("\r?\n"));
            }
        }
        BankData data = new BankData();
        List<String[]> txns = new ArrayList<>();
        int lineNo = 0;
        for (String line : lines) {
            lineNo++;
            if (line.trim().isEmpty() || line.trim().startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            String[] rest = Arrays.copyOfRange(f, 1, f.length);
            try {
                switch (f[0]) {
                    case "bank":
                        data.bankName = f[1];
                        data.pin = f[2];
                        data.version = f[3];
                        break;
                    case "customer": {
                        Customer c = new Customer();
                        c.mobile = f[1];
                        c.password = f[2].isEmpty() ? null : f[2];
                        c.name = f[3];
                        c.transferAllowed = f[4];
                        c.offlineAllowed = f[5];
                        c.systemGenerated = f[6];
                        c.defaultAccount = f[7];
                        data.customers.put(c.mobile, c);
                        break;
                    }
                    case "account": {
                        Account a = new Account();
                        a.number = f[1];
                        a.owner = f[2];
                        a.name = f[3];
                        a.product = f[4];
                        a.balance = Double.parseDouble(f[5]);
                        a.dailyLimit = Double.parseDouble(f[6]);
                        a.oldNumber = f[7];
                        a.withdrawalAllowed = f[8];
                        a.overdraft = Double.parseDouble(f[9]);
                        data.accounts.put(a.number, a);
                        break;
                    }
                    case "agent": {
                        Agent a = new Agent();
                        a.id = Integer.parseInt(f[1]);
                        a.mobile = f[2];
                        a.account = f[3];
                        a.depositLimit = Double.parseDouble(f[4]);
                        a.depositUsed = Double.parseDouble(f[5]);
                        a.withdrawalLimit = Double.parseDouble(f[6]);
                        a.withdrawalUsed = Double.parseDouble(f[7]);
                        a.singleLimit = Double.parseDouble(f[8]);
                        a.offlineDeposit = Double.parseDouble(f[9]);
                        a.offlineWithdrawal = Double.parseDouble(f[10]);
                        a.withdrawalAllowed = f[11];
                        a.withdrawalStart = f[12];
                        a.withdrawalEnd = f[13];
                        a.canRegisterFingerprints = f[14];
                        a.linked = new ArrayList<>(Arrays.asList(f[15].trim().split("\\s+")));
                        data.agents.add(a);
                        break;
                    }
                    case "txn":
                        txns.add(rest);
                        break;
                    case "bankname":
                        data.bankNames.add(fields(rest, 2));
                        break;
                    case "external":
                        data.externalAccounts.add(fields(rest, 3));
                        break;
                    case "bankben":
                        data.bankBeneficiaries.add(fields(rest, 18));
                        break;
                    case "custben":
                        data.beneficiaries.add(new Beneficiary(f[1], f[2], fields(Arrays.copyOfRange(f, 3, f.length), 17)));
                        break;
                    case "paymethod":
                        data.payMethods.add(fields(rest, 11));
                        break;
                    case "invoice":
                        data.invoices.add(fields(rest, 3));
                        break;
                    case "fundsource":
                        data.fundSources.add(fields(rest, 2));
                        break;
                    case "provider":
                        data.providers.add(f[1]);
                        break;
                    case "wallet":
                        data.wallets.add(fields(rest, 4));
                        break;
                    default:
                        throw new IllegalArgumentException("unknown record " + f[0]);
                }
            } catch (RuntimeException e) {
                throw new IOException(file + ":" + lineNo + ": " + e.getMessage(), e);
            }
        }
        data.addHistory(txns);
        return data;
    }

    private static String[] fields(String[] f, int count) {
        if (f.length != count) throw new IllegalArgumentException("expected " + count + " fields, found " + f.length);
        return f;
    }

    /**
     * Seeds past postings (account, date, CR/DR, amount, description). The account balances in the
     * data are the balances after them, so closing balances are worked back from there.
     */
    private void addHistory(List<String[]> rows) {
        for (String[] r : rows) {
            Account a = accounts.get(r[0]);
            if (a == null) throw new IllegalArgumentException("txn for unknown account " + r[0]);
            a.txns.add(new Txn(date(r[1]), r[4], r[2], Double.parseDouble(r[3]), 0));
        }
        for (Account a : accounts.values()) {
            a.txns.sort((x, y) -> x.date.compareTo(y.date));
            double closing = a.balance;
            for (int i = a.txns.size() - 1; i >= 0; i--) {
                Txn t = a.txns.get(i);
                t.closing = closing;
                closing -= "CR".equals(t.type) ? t.amount : -t.amount;
            }
        }
    }

    /** yyyy-MM-dd, or "monthOffset:day" relative to this month (e.g. -1:12 is the 12th of last month). */
    private static LocalDate date(String s) {
        int colon = s.lastIndexOf(':');
        if (colon < 0) return LocalDate.parse(s, DateTimeFormatter.ISO_LOCAL_DATE);
        return LocalDate.now().withDayOfMonth(1).plusMonths(Integer.parseInt(s.substring(0, colon)))
                .withDayOfMonth(Integer.parseInt(s.substring(colon + 1)));
    }
}
