/*
 * Back-end replacement for the app's server (the real one is not available): one in-process HTTP
 * server on 127.0.0.1 with signed JSON endpoints under /telrerel/j/..., the encrypted XML gateway
 * /telrerel/pp, the web payment pages, the advert and test pages, the update XML and the feedback
 * endpoint. Every answer is computed from the state kept in memory (cards from cards.txt,
 * activation, bound phones, SMS codes, sessions, orders, uploaded records, feedback).
 * Billing stand-in: every payment stays unpaid; only test code marks an order paid (markPaid).
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

public class BackEnd implements HttpHandler {

    public static final String OK = "00000";

    private static BackEnd shared;

    /** The one instance of this class loader; started on first use, sets the telrerel.* properties. */
    public static synchronized BackEnd shared() {
        if (shared == null) {
            try {
                shared = new BackEnd(0);
            } catch (IOException e) {
                throw new IllegalStateException("back-end replacement did not start", e);
            }
        }
        shared.publish();
        return shared;
    }

    public static void main(String[] args) throws IOException {
        BackEnd backEnd = new BackEnd(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        backEnd.publish();
        System.out.println("back-end replacement on " + backEnd.baseUrl());
        System.out.println("public key: " + backEnd.publicKey);
        System.out.println("-Dtelrerel.server=" + backEnd.baseUrl() + " -Dtelrerel.serverKey=" + backEnd.publicKey
                + " -Dtelrerel.updateXmlUrl=" + backEnd.baseUrl() + "/download/update.xml");
    }

    static class Card {
        String printNo;
        String cardNo;
        boolean activated;
        String phone;

        String terminalNo() {
            return "10" + printNo;
        }
    }

    static class Order {
        int id;
        String payOrderNo;
        String rechargeOrderNo;
        String recordId;
        String printNo;
        String channel;
        String phone;
        int rechargeAmount;
        int payAmount;
        int serviceCharge;
        int discount;
        String state = "unpaid";
        Date created = new Date();
        String tradeTime;
        String systemTradeSeq;
        String loadResult;
    }

    private final HttpServer server;
    private final KeyPair keys;
    private final String publicKey;
    private final SecureRandom random = new SecureRandom();

    private final Map<String, Card> cards = new LinkedHashMap<String, Card>();
    private final Map<String, String> sessions = new HashMap<String, String>();
    private final Map<String, String> installIds = new HashMap<String, String>();
    private final Set<String> knownInstallIds = new HashSet<String>();
    private final Map<String, String> smsCodes = new HashMap<String, String>();
    private final List<Order> orders = new ArrayList<Order>();
    private final Map<String, List<String>> records = new HashMap<String, List<String>>();
    private final List<String[]> devReplies = new ArrayList<String[]>();
    private final Map<String, Integer> delivered = new HashMap<String, Integer>();
    private final List<String> userReplies = new ArrayList<String>();
    private final Set<Integer> failingTypes = new HashSet<Integer>();
    private boolean badSignatureOnce;
    private int updateVersionCode;
    private int updateForceVersion;
    private int sequence;

    public BackEnd(int port) throws IOException {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            keys = generator.generateKeyPair();
        } catch (Exception e) {
            throw new IOException(e);
        }
        publicKey = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
        reset();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        log("listening on " + baseUrl());
    }

    private void publish() {
        System.setProperty("telrerel.server", baseUrl());
        System.setProperty("telrerel.serverKey", publicKey);
        System.setProperty("telrerel.updateXmlUrl", baseUrl() + "/download/update.xml");
    }

    // ---------------------------------------------------------------- test hooks

    public synchronized void reset() {
        cards.clear();
        sessions.clear();
        installIds.clear();
        knownInstallIds.clear();
        smsCodes.clear();
        orders.clear();
        records.clear();
        devReplies.clear();
        delivered.clear();
        userReplies.clear();
        failingTypes.clear();
        badSignatureOnce = false;
        updateVersionCode = 165;
        updateForceVersion = 0;
        File file = new File(System.getProperty("telrerel.serverCards", "stubs/server/backend/cards.txt"));
        try {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                String[] f = line.trim().split("\\s+");
                if (line.trim().isEmpty() || line.startsWith("#") || f.length < 4) {
                    continue;
                }
                Card card = new Card();
                card.printNo = f[0];
                card.cardNo = f[1];
                card.activated = "1".equals(f[2]);
                card.phone = "-".equals(f[3]) ? null : f[3];
                cards.put(card.printNo, card);
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + file.getAbsolutePath(), e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public String publicKey() {
        return publicKey;
    }

    public synchronized String lastSmsCode(String phoneNo) {
        return smsCodes.get(phoneNo);
    }

    public synchronized void markPaid(String orderNo) {
        Order order = findOrder(orderNo);
        if (order == null) {
            throw new IllegalArgumentException("no order " + orderNo);
        }
        order.state = "paid";
        log("order " + order.payOrderNo + " marked paid (test hook)");
    }

    public synchronized String lastOrderNo() {
        return orders.isEmpty() ? null : orders.get(orders.size() - 1).payOrderNo;
    }

    public synchronized String orderState(String orderNo) {
        Order order = findOrder(orderNo);
        return order == null ? null : order.state;
    }

    public synchronized String rechargeOrderNo(String orderNo) {
        Order order = findOrder(orderNo);
        return order == null ? null : order.rechargeOrderNo;
    }

    public synchronized String addPaidOrder(String printNo, int amountFen) {
        Order order = newOrder(printNo, "ALIPAY_APP", amountFen, amountFen);
        order.state = "paid";
        return order.rechargeOrderNo;
    }

    public synchronized void setUpdate(int versionCode, int forceVersion) {
        updateVersionCode = versionCode;
        updateForceVersion = forceVersion;
    }

    public synchronized void addDeveloperReply(String text) {
        devReplies.add(new String[]{text, String.valueOf(System.currentTimeMillis())});
    }

    public synchronized List<String> userReplies() {
        return new ArrayList<String>(userReplies);
    }

    public synchronized List<String> uploadedRecords(String printNo) {
        List<String> list = records.get(printNo);
        return list == null ? new ArrayList<String>() : new ArrayList<String>(list);
    }

    public synchronized String loadResult(String rechargeOrderNo) {
        Order order = findOrder(rechargeOrderNo);
        return order == null ? null : order.loadResult;
    }

    public synchronized void badSignatureOnce() {
        badSignatureOnce = true;
    }

    public synchronized void failGateway(int type) {
        failingTypes.add(type);
    }

    public synchronized boolean isActivated(String printNo) {
        Card card = cards.get(printNo);
        return card != null && card.activated;
    }

    public synchronized String boundPhone(String printNo) {
        Card card = cards.get(printNo);
        return card == null ? null : card.phone;
    }

    // ---------------------------------------------------------------- dispatch

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = parseForm(ex.getRequestURI().getRawQuery());
            byte[] body = readAll(ex.getRequestBody());
            if ("POST".equals(ex.getRequestMethod()) && !path.equals("/telrerel/feedback")) {
                p.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
            }
            synchronized (this) {
                if (path.startsWith("/telrerel/j/")) {
                    json(ex, path.substring("/telrerel/j/".length()), p);
                } else if (path.equals("/telrerel/pp")) {
                    gateway(ex, p);
                } else if (path.matches("/telrerel/ext/(alipayWap|bestpayWap|cmpayWap)/order")) {
                    payPage(ex, path, p);
                } else if (path.equals("/telrerel/ext/advert/ct")) {
                    send(ex, 200, "text/html", "<html><body><p>NFC 手机钱包</p></body></html>");
                } else if (path.equals("/download/test.html")) {
                    send(ex, 200, "text/html", "<html><body>ok</body></html>");
                } else if (path.equals("/download/update.xml")) {
                    // no charset: the app reads it as ISO-8859-1 and decodes those bytes again as UTF-8
                    send(ex, 200, "text/xml", updateXml(), false);
                } else if (path.equals("/telrerel/feedback")) {
                    feedback(ex, new String(body, StandardCharsets.UTF_8));
                } else {
                    send(ex, 404, "text/plain", "not found");
                }
            }
        } catch (Exception e) {
            log("error: " + e);
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    // ---------------------------------------------------------------- signed JSON

    private void json(HttpExchange ex, String name, Map<String, String> p) throws Exception {
        String t = p.get("token");
        String[] parts;
        switch (name) {
            case "login": parts = new String[]{p.get("printNo"), p.get("cardNo")}; break;
            case "phoneCode/bind": parts = new String[]{p.get("phoneNo")}; break;
            case "bind": parts = new String[]{p.get("phoneNo"), p.get("code"), p.get("printNo")}; break;
            case "member/info": parts = new String[]{t, p.get("printNo")}; break;
            case "payMode": parts = new String[]{t}; break;
            case "rechargeCheck": parts = new String[]{t, p.get("checkType")}; break;
            case "cmpay/apply": parts = new String[]{t, p.get("phoneNo")}; break;
            case "cmpay/confirm":
                parts = new String[]{t, p.get("phoneNo"), p.get("code"), p.get("rechargeAmount"), p.get("payAmount")};
                break;
            case "refund/apply": parts = new String[]{t, p.get("rechargeOrderNo")}; break;
            case "bestpayApp/confirm":
            case "alipayApp/confirm": parts = new String[]{t, p.get("payOrderNo")}; break;
            case "memberPayOrder": parts = new String[]{t, p.get("pageSize"), p.get("newerId"), p.get("olderId")}; break;
            case "cardRecord":
                parts = new String[]{t, p.get("printNo"), p.get("pageSize"), p.get("newerOrgData"), p.get("olderOrgData")};
                break;
            case "cmpayWap/apply":
            case "bestpayWap/apply":
            case "alipayWap/apply":
            case "bestpayApp/apply":
            case "alipayApp/apply": parts = new String[]{t, p.get("rechargeAmount"), p.get("payAmount")}; break;
            default:
                send(ex, 404, "text/plain", "not found");
                return;
        }
        log("json " + name + " " + p);
        if (!sign(parts).equals(p.get("signature"))) {
            reply(ex, "90001", "签名错误", null);
            return;
        }
        if (p.get("installId") != null) {
            knownInstallIds.add(p.get("installId"));
        }
        if (name.equals("login")) {
            login(ex, p);
            return;
        }
        if (name.equals("phoneCode/bind")) {
            issueCode(p.get("phoneNo"));
            reply(ex, OK, "验证码已发送", null);
            return;
        }
        if (name.equals("bind")) {
            Card card = cards.get(p.get("printNo"));
            if (card == null) {
                reply(ex, "91001", "卡片不存在", null);
            } else if (p.get("code") == null || !p.get("code").equals(smsCodes.get(p.get("phoneNo")))) {
                reply(ex, "91101", "验证码错误", null);
            } else {
                smsCodes.remove(p.get("phoneNo"));
                card.phone = p.get("phoneNo");
                reply(ex, OK, "绑定成功", null);
            }
            return;
        }
        Card member = cards.get(sessions.get(t));
        if (member == null) {
            reply(ex, "90002", "请重新登录", null);
            return;
        }
        JSONObject content = new JSONObject();
        switch (name) {
            case "member/info":
                Card card = cards.get(p.get("printNo"));
                if (card == null || card != member) {
                    reply(ex, "91001", "卡片不存在", null);
                    return;
                }
                content.put("printNo", card.printNo);
                content.put("phoneNo", card.phone == null ? "" : card.phone);
                reply(ex, OK, "成功", content);
                return;
            case "payMode":
                content.put("items", payModes());
                reply(ex, OK, "成功", content);
                return;
            case "rechargeCheck":
                rechargeCheck(ex, member);
                return;
            case "cmpay/apply": {
                issueCode(p.get("phoneNo"));
                Order order = cmpayOrder(member, p.get("phoneNo"));
                if (order == null || !order.state.equals("unpaid")) {
                    order = newOrder(member.printNo, "CMPAY", 0, 0);
                    order.phone = p.get("phoneNo");
                }
                reply(ex, OK, "验证码已发送", null);
                return;
            }
            case "cmpay/confirm": {
                Order order = cmpayOrder(member, p.get("phoneNo"));
                if (order == null) {
                    reply(ex, "91802", "订单不存在", null);
                } else if (p.get("code") == null || !p.get("code").equals(smsCodes.get(p.get("phoneNo")))) {
                    reply(ex, "91101", "验证码错误", null);
                } else {
                    order.rechargeAmount = parseInt(p.get("rechargeAmount"));
                    order.payAmount = parseInt(p.get("payAmount"));
                    confirmReply(ex, order);
                }
                return;
            }
            case "cmpayWap/apply":
            case "bestpayWap/apply":
            case "alipayWap/apply":
            case "bestpayApp/apply":
            case "alipayApp/apply":
                apply(ex, name.substring(0, name.indexOf('/')), member, p);
                return;
            case "bestpayApp/confirm":
            case "alipayApp/confirm": {
                Order order = findOrder(p.get("payOrderNo"));
                if (order == null || !order.printNo.equals(member.printNo)) {
                    reply(ex, "91802", "订单不存在", null);
                } else {
                    confirmReply(ex, order);
                }
                return;
            }
            case "refund/apply": {
                Order order = findOrder(p.get("rechargeOrderNo"));
                if (order == null || !order.printNo.equals(member.printNo)) {
                    reply(ex, "91802", "订单不存在", null);
                } else if (order.state.equals("paid")) {
                    order.state = "refunded";
                    reply(ex, OK, "退款申请已受理", null);
                } else if (order.state.equals("unpaid")) {
                    reply(ex, "92201", "订单未支付，无需退款", null);
                } else {
                    reply(ex, "92201", "订单已圈存或已退款，不能退款", null);
                }
                return;
            }
            case "memberPayOrder":
                content.put("items", payOrders(member, parseInt(p.get("pageSize")), p.get("newerId"), p.get("olderId")));
                reply(ex, OK, "成功", content);
                return;
            case "cardRecord":
                content.put("items", cardRecords(p.get("printNo"), parseInt(p.get("pageSize")), p.get("newerOrgData"),
                        p.get("olderOrgData")));
                reply(ex, OK, "成功", content);
                return;
            default:
                send(ex, 404, "text/plain", "not found");
        }
    }

    private void login(HttpExchange ex, Map<String, String> p) throws Exception {
        Card card = cards.get(p.get("printNo"));
        if (card == null || !card.cardNo.equals(p.get("cardNo")) || !card.activated) {
            reply(ex, "91001", "卡片未启用", null);
        } else if (card.phone == null) {
            reply(ex, "91004", "卡片未绑定手机号码", null);
        } else {
            String token = hex(6);
            sessions.put(token, card.printNo);
            sessions.put(card.terminalNo(), card.printNo);
            installIds.put(token, p.get("installId"));
            installIds.put(card.terminalNo(), p.get("installId"));
            JSONObject content = new JSONObject();
            content.put("token", token);
            content.put("terminalNo", card.terminalNo());
            reply(ex, OK, "登录成功", content);
        }
    }

    private void rechargeCheck(HttpExchange ex, Card member) throws Exception {
        for (Order o : orders) {
            if (o.printNo.equals(member.printNo) && o.state.equals("loading")) {
                JSONObject content = new JSONObject();
                content.put("printNo", o.printNo);
                content.put("rechargeRecordId", o.recordId);
                content.put("rechargeAmount", o.rechargeAmount);
                content.put("tradeTime", o.tradeTime);
                reply(ex, "91701", "有一笔圈存结果未确认的订单", content);
                return;
            }
        }
        for (Order o : orders) {
            if (o.printNo.equals(member.printNo) && o.state.equals("paid")) {
                JSONObject content = new JSONObject();
                content.put("rechargeOrderNo", o.rechargeOrderNo);
                content.put("rechargeAmount", o.rechargeAmount);
                reply(ex, "91702", "有一笔支付成功但未圈存的订单，金额" + yuan(o.rechargeAmount) + "元，是否现在圈存？", content);
                return;
            }
        }
        reply(ex, OK, "成功", null);
    }

    private void apply(HttpExchange ex, String channel, Card member, Map<String, String> p) throws Exception {
        String code = channel.replaceAll("([a-z])([A-Z])", "$1_$2").toUpperCase();
        int rechargeAmount = parseInt(p.get("rechargeAmount"));
        int payAmount = parseInt(p.get("payAmount"));
        if (rechargeAmount <= 0 || payAmount <= 0) {
            reply(ex, "91803", "金额错误", null);
            return;
        }
        Order order = newOrder(member.printNo, code, rechargeAmount, payAmount);
        JSONObject content = new JSONObject();
        content.put("payOrderNo", order.payOrderNo);
        if (code.equals("ALIPAY_APP")) {
            content.put("orderInfo", "partner=\"2088000000000000\"&out_trade_no=\"" + order.payOrderNo
                    + "\"&subject=\"交通卡充值\"&total_fee=\"" + yuan(payAmount) + "\"&sign_type=\"RSA\"&sign=\""
                    + sign(order.payOrderNo, String.valueOf(payAmount)) + "\"");
        } else if (code.equals("BESTPAY_APP")) {
            String time = new SimpleDateFormat("yyyyMMddHHmmss").format(order.created);
            content.put("ORDERSEQ", order.payOrderNo);
            content.put("ORDERREQTRANSEQ", order.payOrderNo + "01");
            content.put("ORDERTIME", time);
            content.put("ORDERVALIDITYTIME", "");
            content.put("MERCHANTID", "0200000000");
            content.put("SUBMERCHANTID", "");
            content.put("MERCHANTPWD", "000000");
            content.put("BUSITYPE", "04");
            content.put("PRODUCTDESC", "交通卡充值");
            content.put("PRODUCTID", "04");
            content.put("ORDERAMOUNT", yuan(payAmount));
            content.put("PRODUCTAMOUNT", yuan(payAmount));
            content.put("ATTACHAMOUNT", "0.00");
            content.put("CURTYPE", "RMB");
            content.put("CUSTOMERID", member.printNo);
            content.put("USERACCOUNT", member.phone == null ? "" : member.phone);
            content.put("BACKMERCHANTURL", baseUrl() + "/telrerel/ext/bestpayApp/notify");
            content.put("ATTACH", "");
            content.put("USERIP", "127.0.0.1");
            content.put("DIVDETAILS", "");
            content.put("ACCOUNTID", "");
            content.put("KEY", "");
            content.put("MAC", sign(order.payOrderNo, time, yuan(payAmount)));
        }
        reply(ex, OK, "成功", content);
    }

    private void confirmReply(HttpExchange ex, Order order) throws Exception {
        if (order.state.equals("unpaid")) {
            reply(ex, "91801", "订单尚未支付成功，请完成支付后再试", null);
        } else if (order.state.equals("refunded")) {
            reply(ex, "91804", "订单已退款", null);
        } else {
            JSONObject content = new JSONObject();
            content.put("rechargeOrderNo", order.rechargeOrderNo);
            content.put("rechargeAmount", order.rechargeAmount);
            reply(ex, OK, "支付成功", content);
        }
    }

    private JSONArray payModes() throws Exception {
        Object[][] modes = {
                {"CMPAY", "手机支付", 0.0, 0.0},
                {"CMPAY_WAP", "手机支付网页版", 0.0, 0.0},
                {"BESTPAY_WAP", "翼支付网页版", 0.005, 0.0},
                {"BESTPAY_APP", "翼支付客户端", 0.0, 0.01},
                {"ALIPAY_WAP", "支付宝网页版", 0.006, 0.0},
                {"ALIPAY_APP", "支付宝客户端", 0.0, 0.0}};
        JSONArray items = new JSONArray();
        for (Object[] m : modes) {
            JSONObject item = new JSONObject();
            item.put("code", m[0]);
            item.put("status", 1);
            item.put("name", m[1]);
            item.put("serviceCharge", m[2]);
            item.put("discount", m[3]);
            items.put(item);
        }
        return items;
    }

    private JSONArray payOrders(Card member, int pageSize, String newerId, String olderId) throws Exception {
        if (pageSize <= 0) {
            pageSize = 5;
        }
        List<Order> mine = new ArrayList<Order>();
        for (Order o : orders) {
            if (o.printNo.equals(member.printNo) && o.rechargeAmount > 0) {
                mine.add(o);
            }
        }
        Collections.reverse(mine);
        JSONArray items = new JSONArray();
        int newer = isEmpty(newerId) ? -1 : parseInt(newerId);
        int older = isEmpty(olderId) ? Integer.MAX_VALUE : parseInt(olderId);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for (Order o : mine) {
            if (o.id <= newer || o.id >= older || items.length() >= pageSize) {
                continue;
            }
            JSONObject item = new JSONObject();
            item.put("id", String.valueOf(o.id));
            item.put("printNo", o.printNo);
            item.put("createTime", format.format(o.created));
            item.put("payAccountAmount", o.payAmount);
            item.put("payAccountId", o.phone == null ? "" : o.phone);
            item.put("payAccountOrdno", o.payOrderNo);
            item.put("payAccountStatus", o.state.equals("unpaid") ? 4 : o.state.equals("refunded") ? 6 : 1);
            item.put("payAccountType", channelType(o.channel));
            item.put("discountAmount", o.discount);
            item.put("rechargeAmount", o.rechargeAmount);
            item.put("rechargeOrderNo", o.rechargeOrderNo);
            item.put("rechargeStatus", o.state.equals("unpaid") ? 0 : o.state.equals("loaded") ? 3
                    : o.state.equals("refunded") ? 5 : 1);
            item.put("serviceChargeAmount", o.serviceCharge);
            items.put(item);
        }
        return items;
    }

    private JSONArray cardRecords(String printNo, int pageSize, String newerOrgData, String olderOrgData) throws Exception {
        if (pageSize <= 0) {
            pageSize = 10;
        }
        List<String> list = new ArrayList<String>(uploadedRecords(printNo));
        Collections.sort(list, (a, b) -> recordSeq(b) - recordSeq(a));
        int newer = isEmpty(newerOrgData) ? -1 : recordSeq(newerOrgData);
        int older = isEmpty(olderOrgData) ? Integer.MAX_VALUE : recordSeq(olderOrgData);
        JSONArray items = new JSONArray();
        for (String rec : list) {
            int seq = recordSeq(rec);
            if (seq <= newer || seq >= older || items.length() >= pageSize) {
                continue;
            }
            boolean load = rec.length() >= 20 && rec.substring(18, 20).equals("02");
            int amount = rec.length() >= 18 ? (int) Long.parseLong(rec.substring(10, 18), 16) : 0;
            JSONObject item = new JSONObject();
            item.put("type", load ? 1 : 2);
            item.put("details", (load ? "充值 " : "消费 ") + yuan(amount) + "元"
                    + (rec.length() >= 46 ? " " + rec.substring(32, 46) : ""));
            item.put("orgData", rec);
            items.put(item);
        }
        return items;
    }

    private static int recordSeq(String rec) {
        try {
            return Integer.parseInt(rec.substring(0, 4), 16);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static int channelType(String channel) {
        switch (channel) {
            case "CMPAY": return 1;
            case "ALIPAY_WAP": return 7;
            case "CMPAY_WAP": return 4;
            case "BESTPAY_WAP": return 6;
            case "ALIPAY_APP": return 3;
            case "BESTPAY_APP": return 9;
            default: return 0;
        }
    }

    private void reply(HttpExchange ex, String code, String memo, JSONObject content) throws Exception {
        JSONObject json = new JSONObject();
        json.put("returnCode", code);
        json.put("memo", memo);
        if (content != null) {
            json.put("content", content);
        }
        String text = json.toString();
        String signature = rsaSign(badSignatureOnce ? text + " " : text);
        badSignatureOnce = false;
        log("  -> " + text);
        send(ex, 200, "text/plain", text + "|" + signature);
    }

    // ---------------------------------------------------------------- XML gateway

    private void gateway(HttpExchange ex, Map<String, String> p) throws Exception {
        String info = p.get("info");
        String key = null;
        String xml = null;
        if (info != null && info.length() > 16) {
            String data = info.substring(0, info.length() - 16);
            if (fnv(data).equals(info.substring(info.length() - 16))) {
                // the app keys with its install id; IndexActivity's 0x52 call puts the login token in
                // that field, so the install id the login came with is tried as well
                List<String> candidates = new ArrayList<String>();
                candidates.add(p.get("installId"));
                candidates.add(installIds.get(p.get("installId")));
                candidates.add(installIds.get(p.get("token")));
                candidates.addAll(knownInstallIds);
                for (String c : candidates) {
                    if (c != null && xml == null) {
                        xml = decrypt(data, c);
                        key = c;
                    }
                }
            }
        }
        if (xml == null) {
            log("gateway: cannot decrypt " + p);
            send(ex, 400, "text/plain", "bad info");
            return;
        }
        knownInstallIds.add(key);
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        Element head = (Element) doc.getDocumentElement().getElementsByTagName("head").item(0);
        Element body = (Element) doc.getDocumentElement().getElementsByTagName("body").item(0);
        int type = parseInt(text(head, "type"));
        Map<String, String> b = new LinkedHashMap<String, String>();
        for (Node n = body == null ? null : body.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                b.put(n.getNodeName(), n.getTextContent());
            }
        }
        log("gateway type " + type + " " + b);
        String[] code = {OK, "成功"};
        Map<String, String> out = failingTypes.contains(type) ? null : answer(type, b, code);
        if (out == null) {
            code[0] = "99999";
            code[1] = "系统繁忙";
            out = answer(-type, b, new String[2]);
        }
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><info><head>");
        sb.append(tag("msgId", text(head, "msgId"))).append(tag("timestamp", now()))
                .append(tag("returnCode", code[0])).append(tag("errorDes", code[1])).append("</head><body>");
        for (Map.Entry<String, String> e : out.entrySet()) {
            sb.append(tag(e.getKey(), e.getValue()));
        }
        sb.append("</body></info>");
        log("  -> " + sb);
        byte[] plain = Base64.getEncoder().encode(sb.toString().getBytes(StandardCharsets.UTF_8));
        send(ex, 200, "text/plain", Base64.getEncoder().encodeToString(xor(plain, key.replace("-", ""))));
    }

    /**
     * Computes a gateway reply body. A negative type gives the empty body of that type (every tag
     * present) without touching the state; code[0]/code[1] receive the return code and text.
     */
    private Map<String, String> answer(int type, Map<String, String> b, String[] code) {
        boolean dry = type < 0;
        type = Math.abs(type);
        Map<String, String> out = new LinkedHashMap<String, String>();
        Card card = cardByNo(b.get("cardNo"));
        switch (type) {
            case 0x54:
                out.put("terminalNo", "");
                out.put("cardNo", "");
                out.put("cardEffDate", "");
                out.put("cardExpDate", "");
                if (dry) {
                    break;
                }
                if (card == null) {
                    fail(code, "98401", "卡片不存在");
                    break;
                }
                out.put("terminalNo", card.terminalNo());
                out.put("cardNo", card.cardNo);
                out.put("cardEffDate", "20150101");
                out.put("cardExpDate", "20351231");
                if (card.activated) {
                    fail(code, "98404", "此卡已经售出");
                }
                break;
            case 0x55:
            case 0x56:
                out.put("tradeDate", "");
                out.put("mac", "");
                if (dry) {
                    break;
                }
                if (card == null) {
                    fail(code, "98401", "卡片不存在");
                    break;
                }
                out.put("tradeDate", now());
                out.put("mac", mac(b.values()));
                break;
            case 0x57:
                out.put("systemTradeSeq", "");
                if (dry) {
                    break;
                }
                if (card == null) {
                    fail(code, "98401", "卡片不存在");
                    break;
                }
                card.activated = true;
                out.put("systemTradeSeq", seq());
                log("card " + card.printNo + " activated");
                break;
            case 0x52: {
                out.put("status", "0");
                out.put("printNo", "");
                out.put("rechargeOrderNo", "");
                out.put("rechargeAmount", "0");
                if (dry) {
                    break;
                }
                Order order = null;
                for (Order o : orders) {
                    if (o.recordId.equals(b.get("recordId"))) {
                        order = o;
                    }
                }
                if (order == null) {
                    fail(code, "98501", "充值记录不存在");
                    break;
                }
                if (order.state.equals("loading")) {
                    // the card holds the load when it says so; else the order waits to be loaded again
                    order.state = "1".equals(b.get("hasCardRecord")) ? "loaded" : "paid";
                }
                out.put("status", order.state.equals("paid") ? "2" : order.state.equals("loaded") ? "1" : "0");
                out.put("printNo", order.printNo);
                out.put("rechargeOrderNo", order.rechargeOrderNo);
                out.put("rechargeAmount", String.valueOf(order.rechargeAmount));
                break;
            }
            case 0x53: {
                if (dry) {
                    break;
                }
                if (!cards.containsKey(b.get("printNo"))) {
                    fail(code, "98401", "卡片不存在");
                    break;
                }
                List<String> list = records.get(b.get("printNo"));
                if (list == null) {
                    list = new ArrayList<String>();
                    records.put(b.get("printNo"), list);
                }
                for (String rec : (b.get("records") == null ? "" : b.get("records")).split(",")) {
                    if (!rec.trim().isEmpty() && !list.contains(rec.trim())) {
                        list.add(rec.trim());
                    }
                }
                break;
            }
            case 80: {
                out.put("systemTradeSeq", "");
                out.put("terminalNo", "");
                out.put("terminalTradeSeq", "");
                out.put("cardNo", "");
                out.put("mac2", "");
                out.put("systemTime", "");
                if (dry) {
                    break;
                }
                Order order = findOrder(b.get("rechargeOrderNo"));
                if (order == null || card == null || !card.printNo.equals(order.printNo)) {
                    fail(code, "98001", "订单不存在");
                } else if (!order.state.equals("paid")) {
                    fail(code, "98002", "订单状态不允许圈存：" + order.state);
                } else if (parseInt(b.get("amount")) != order.rechargeAmount) {
                    fail(code, "98003", "圈存金额与订单不符");
                } else {
                    order.state = "loading";
                    order.tradeTime = now();
                    order.systemTradeSeq = seq();
                    out.put("systemTradeSeq", order.systemTradeSeq);
                    out.put("terminalNo", b.get("terminalNo"));
                    out.put("terminalTradeSeq", seq());
                    out.put("cardNo", b.get("cardNo"));
                    out.put("mac2", mac(b.values()));
                    out.put("systemTime", order.tradeTime);
                }
                break;
            }
            case 81: {
                out.put("systemTradeSeq", "");
                out.put("terminalTradeSeq", "");
                if (dry) {
                    break;
                }
                Order order = findOrder(b.get("rechargeOrderNo"));
                if (order == null) {
                    fail(code, "98001", "订单不存在");
                    break;
                }
                order.loadResult = b.get("result");
                if (order.state.equals("loading")) {
                    order.state = "0".equals(b.get("result")) ? "loaded" : "paid";
                }
                out.put("systemTradeSeq", isEmpty(b.get("systemTradeSeq")) ? seq() : b.get("systemTradeSeq"));
                out.put("terminalTradeSeq", isEmpty(b.get("terminalTradeSeq")) ? seq() : b.get("terminalTradeSeq"));
                break;
            }
            default:
                fail(code, "99998", "未知交易类型");
        }
        return out;
    }

    private static void fail(String[] code, String returnCode, String text) {
        code[0] = returnCode;
        code[1] = text;
    }

    private String decrypt(String data, String installId) {
        try {
            byte[] b64 = xor(Base64.getDecoder().decode(data), installId.replace("-", ""));
            String xml = new String(Base64.getDecoder().decode(b64), StandardCharsets.UTF_8);
            return xml.contains("<info>") ? xml : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- pages, update, feedback

    private void payPage(HttpExchange ex, String path, Map<String, String> p) throws IOException {
        String channel = path.split("/")[3];
        Order order = findOrder(p.get("payOrderNo"));
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"UTF-8\"><title>")
                .append(channel).append("</title></head><body>");
        if (!sign(p.get("token"), p.get("payOrderNo")).equals(p.get("signature"))) {
            html.append("<p id=\"error\">签名错误</p>");
        } else if (order == null) {
            html.append("<p id=\"error\">订单不存在</p>");
        } else {
            html.append("<p>订单号：<span id=\"payOrderNo\">").append(order.payOrderNo).append("</span></p>")
                    .append("<p>充值金额：").append(yuan(order.rechargeAmount)).append("元，支付金额：")
                    .append(yuan(order.payAmount)).append("元</p>")
                    .append("<p>状态：<span id=\"state\">").append(order.state).append("</span></p>");
            if (order.state.equals("unpaid")) {
                html.append("<p>尚未支付</p>");
            } else if (order.state.equals("paid")) {
                html.append("<button id=\"load\" onclick=\"jsObj.htmlGoMoneyLoad('").append(order.rechargeOrderNo)
                        .append("')\">去圈存</button>");
            }
        }
        html.append("<button id=\"back\" onclick=\"jsObj.htmlGoBack()\">返回</button></body></html>");
        send(ex, 200, "text/html", html.toString());
    }

    private String updateXml() {
        return "<update><app><versionCode>" + updateVersionCode + "</versionCode><versionName>" + (updateVersionCode / 100)
                + "." + (updateVersionCode / 10 % 10) + "." + (updateVersionCode % 10) + "</versionName>"
                + "<apkName>telrerel-ct-" + updateVersionCode + ".apk</apkName><apkUrl>" + baseUrl()
                + "/download/telrerel-ct-" + updateVersionCode + ".apk</apkUrl><changelog>新版本</changelog>"
                + "<size>1048576</size><forceVersion>" + updateForceVersion + "</forceVersion></app></update>";
    }

    private void feedback(HttpExchange ex, String body) throws IOException {
        JSONObject answer = new JSONObject();
        try {
            JSONObject request = new JSONObject(body);
            String installId = request.getString("installId");
            JSONArray sent = request.optJSONArray("replies");
            for (int i = 0; sent != null && i < sent.length(); i++) {
                userReplies.add(sent.getJSONObject(i).getString("content"));
            }
            log("feedback from " + installId + ": " + sent + " contact " + request.optJSONObject("contact"));
            JSONArray replies = new JSONArray();
            int from = delivered.containsKey(installId) ? delivered.get(installId) : 0;
            for (int i = from; i < devReplies.size(); i++) {
                JSONObject r = new JSONObject();
                r.put("content", devReplies.get(i)[0]);
                r.put("created_at", Long.parseLong(devReplies.get(i)[1]));
                replies.put(r);
            }
            delivered.put(installId, devReplies.size());
            answer.put("returnCode", OK);
            answer.put("replies", replies);
        } catch (Exception e) {
            answer = new JSONObject();
            try {
                answer.put("returnCode", "90003");
                answer.put("replies", new JSONArray());
            } catch (Exception ignored) {
                // cannot happen
            }
        }
        send(ex, 200, "application/json", answer.toString());
    }

    // ---------------------------------------------------------------- helpers

    private Order newOrder(String printNo, String channel, int rechargeAmount, int payAmount) {
        Order order = new Order();
        order.id = orders.size() + 1;
        String stamp = new SimpleDateFormat("yyyyMMddHHmmss").format(order.created);
        order.payOrderNo = "P" + stamp + String.format("%04d", order.id);
        order.rechargeOrderNo = "R" + stamp + String.format("%04d", order.id);
        order.recordId = String.valueOf(900000 + order.id);
        order.printNo = printNo;
        order.channel = channel;
        order.rechargeAmount = rechargeAmount;
        order.payAmount = payAmount;
        order.serviceCharge = Math.max(0, payAmount - rechargeAmount);
        order.discount = Math.max(0, rechargeAmount - payAmount);
        orders.add(order);
        log("order " + order.payOrderNo + " / " + order.rechargeOrderNo + " " + channel + " " + rechargeAmount + " fen, unpaid");
        return order;
    }

    private Order cmpayOrder(Card member, String phoneNo) {
        Order order = null;
        for (Order o : orders) {
            if ("CMPAY".equals(o.channel) && o.printNo.equals(member.printNo) && o.phone != null
                    && o.phone.equals(phoneNo)) {
                order = o;
            }
        }
        return order;
    }

    private Order findOrder(String no) {
        for (Order o : orders) {
            if (o.payOrderNo.equals(no) || o.rechargeOrderNo.equals(no) || o.recordId.equals(no)) {
                return o;
            }
        }
        return null;
    }

    private Card cardByNo(String cardNo) {
        for (Card c : cards.values()) {
            if (c.cardNo.equals(cardNo)) {
                return c;
            }
        }
        return null;
    }

    private void issueCode(String phoneNo) {
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(phoneNo, code);
        log("SMS to " + phoneNo + ": code " + code);
    }

    private String seq() {
        return String.format("%012d", ++sequence);
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02X", x));
        }
        return sb.toString();
    }

    /** 8 hex digits computed over the request data (the SIM stand-in checks no MAC). */
    private static String mac(Iterable<String> values) {
        StringBuilder sb = new StringBuilder();
        for (String v : values) {
            sb.append(v);
        }
        return fnv(sb.toString()).substring(0, 8);
    }

    /** The app's request signature: FNV-1a 64 of Base64(UTF-8 of the joined parts), 16 upper hex. */
    public static String sign(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String s : parts) {
            sb.append(s == null ? "" : s);
        }
        return fnv(Base64.getEncoder().encodeToString(sb.toString().getBytes(StandardCharsets.UTF_8)));
    }

    /** The native a(): FNV-1a 64 of the UTF-8 text as 16 upper-case hex digits. */
    public static String fnv(String text) {
        long hash = 0xcbf29ce484222325L;
        for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
            hash ^= (b & 0xff);
            hash *= 0x100000001b3L;
        }
        return String.format("%016X", hash);
    }

    private static byte[] xor(byte[] data, String key) {
        byte[] k = key.getBytes(StandardCharsets.UTF_8);
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            out[i] = (byte) (data[i] ^ k[i % k.length]);
        }
        return out;
    }

    private String rsaSign(String text) throws Exception {
        Signature s = Signature.getInstance("SHA1withRSA");
        s.initSign(keys.getPrivate());
        s.update(text.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(s.sign());
    }

    private static String text(Element parent, String name) {
        Node n = parent == null ? null : parent.getElementsByTagName(name).item(0);
        return n == null ? "" : n.getTextContent();
    }

    private static String tag(String name, String value) {
        String v = value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<" + name + ">" + v + "</" + name + ">";
    }

    private static String now() {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
    }

    private static String yuan(int fen) {
        return String.format("%d.%02d", fen / 100, fen % 100);
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static Map<String, String> parseForm(String form) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        if (form == null || form.isEmpty()) {
            return map;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            map.put(name, eq < 0 ? null : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        send(ex, status, type, text, true);
    }

    private static void send(HttpExchange ex, int status, String type, String text, boolean charset) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", charset ? type + "; charset=UTF-8" : type);
        ex.sendResponseHeaders(status, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static void log(String text) {
        System.out.println("[backend] " + text);
    }
}
