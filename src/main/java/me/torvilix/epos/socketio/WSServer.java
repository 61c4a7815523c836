/*
 * Serves the client terminals over socket.io. start builds the server with a handshake check, and
 * register ties each event name to a Handler through on. For each event, on unzips the request,
 * runs the handler and acks the serialized answer. The handlers work on this terminal's managers,
 * DAO and DBService. Handlers that change table status also broadcast TS_PUT to every client.
 * start, stop, register and broadcast all work on the single static server.
 */
package me.torvilix.epos.socketio;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.AuthorizationListener;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.HandshakeData;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.listener.DataListener;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataType;

import java.util.ArrayList;
import java.util.List;

import me.torvilix.epos.LoginManager;
import me.torvilix.epos.OrderManager;
import me.torvilix.epos.SettingUtils;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.data.Orderitem;
import me.torvilix.epos.data.TableStatus;
import me.torvilix.epos.db.DAO;
import me.torvilix.epos.report.ReportPrinter;
import me.torvilix.epos.report.ReportType;
import me.torvilix.epos.service.db.DBService;
import me.torvilix.epos.service.db.DBServiceType;
import me.torvilix.epos.service.db.IDType;
import me.torvilix.epos.service.db.SPIDUtils;
import me.torvilix.epos.socketio.data.ClockInOutInfo;
import me.torvilix.epos.socketio.data.Event_Type;
import me.torvilix.epos.socketio.data.LoginData;
import me.torvilix.epos.socketio.data.LoginInfo;
import me.torvilix.epos.socketio.data.OrderInfo;
import me.torvilix.epos.socketio.data.StringInfo;
import me.torvilix.epos.socketio.data.TableInfo;
import me.torvilix.epos.socketio.data.UpdateOrderInfo;
import me.torvilix.epos.stock.StockManager;
import me.torvilix.epos.stock.StockUpdate;
import me.torvilix.epos.table.TableManager;
import me.torvilix.epos.table.data.TransferItems;
import me.torvilix.epos.tablegroup.TableGroupManager;
import me.torvilix.epos.utils.LogUtils;
import me.torvilix.epos.utils.ZipString;

/**
 * The socket.io server that the server terminal runs for its client terminals. Each event that a
 * client emits (gzipped JSON, see WSClient) is done here on the server's own data, and the answer
 * goes back in the ack as (event name, gzipped JSON). TS_PUT, MENU_CHECK_NOW and STOCK_PUT_ALL are
 * sent to all clients.
 */
public class WSServer {
    private static final String TAG = "WSWS";
    /**
     * Read when start builds the server, so a change takes effect on the next start.
     */
    public static int PORT = 9092;
    /**
     * Name of the URL parameter checked at handshake, and the value it must carry; see
     * isAuthorized.
     */
    public static final String WS_KEY = "wskey";
    public static final String WS_PASSWORD = "eposws";

    /**
     * Null while stopped; broadcast and getCLientSize check it, so they do nothing or report 0
     * then.
     */
    private static SocketIOServer server;

    /**
     * Work of one event: the ungzipped request in, the answer object out.
     */
    interface Handler {
        /**
         * Receives "" when the client sent no data; a thrown exception is caught in on and leads
         * to an empty answer.
         */
        Object handle(String data) throws Exception;
    }

    public static synchronized void start() {
        // A second start while the server runs does nothing, so only one server binds the port.
        if (server != null) {
            return;
        }
        Configuration config = new Configuration();
        config.setPort(PORT);
        config.setAuthorizationListener(new AuthorizationListener() {
            @Override
            public boolean isAuthorized(HandshakeData data) {
                // A client is refused at handshake unless its wskey query parameter equals
                // WS_PASSWORD exactly; a missing parameter fails too.
                return WS_PASSWORD.equals(data.getSingleUrlParam(WS_KEY));
            }
        });
        server = new SocketIOServer(config);
        // Listeners are added after the server object exists and before it starts, because on
        // reads the static server.
        register();
        server.start();
        LogUtils.e(TAG, "socket server started on " + PORT);
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop();
            // Cleared so that a later start builds a new server.
            server = null;
        }
    }

    private static void on(final String event, final Handler handler) {
        server.addEventListener(event, String.class, new DataListener<String>() {
            @Override
            public void onData(SocketIOClient client, String data, AckRequest ackRequest) {
                String answer = "";
                try {
                    // A null or empty payload skips ungzip and reaches the handler as an empty
                    // string.
                    String input = data == null || data.length() == 0 ? "" : ZipString.ungzip(data);
                    Object result = handler.handle(input);
                    // A String result goes back as is, for example "OK", and null becomes "". Any
                    // other object is turned into JSON, so a list becomes a JSON array.
                    answer = result == null ? "" : (result instanceof String ? (String) result : JSON.toJSONString(result));
                } catch (Exception e) {
                    // On a failure the error is only logged; the ack still goes out, carrying the
                    // gzip of an empty string.
                    Log.e(TAG, "event " + event + " error " + e.getMessage());
                }
                // Without an ack request the handler still runs, but nothing is sent back.
                if (ackRequest.isAckRequested()) {
                    ackRequest.sendAckData(event, ZipString.gzip(answer));
                }
            }
        });
    }

    /**
     * Called once per server by start; each on call adds a listener to that server.
     */
    private static void register() {
        on(Event_Type.LOGIN_LOGIN, new Handler() {
            public Object handle(String data) {
                // Answers with the terminal id that LoginData gives for this login.
                return LoginData.getLoginedTermID(JSON.parseObject(data, LoginInfo.class));
            }
        });
        on(Event_Type.LOGIN_LOGOUT, new Handler() {
            public Object handle(String data) {
                LoginData.logout(JSON.parseObject(data, LoginInfo.class));
                return "OK";
            }
        });
        on(Event_Type.ORDER_MAXID, new Handler() {
            public Object handle(String data) {
                // Ignores the payload and returns the current order id that SPIDUtils keeps under
                // the ORDER tag.
                return SPIDUtils.getInstance().getIDForTag(IDType.ORDER.getTag());
            }
        });
        on(Event_Type.ORDER_UPDATE, new Handler() {
            public Object handle(String data) {
                return TSManager.updateOrder(JSON.parseObject(data, UpdateOrderInfo.class));
            }
        });
        on(Event_Type.ORDER_ONLY_UPDATE, new Handler() {
            public Object handle(String data) {
                return TSManager.updateOrderOnly(JSON.parseObject(data, Order.class));
            }
        });
        on(Event_Type.ORDER_ITEM_UPDATE, new Handler() {
            public Object handle(String data) throws Exception {
                // Runs on DBService's single thread and waits for it, so this listener blocks
                // until earlier database jobs are done.
                return DBService.getInstance().execute(DBServiceType.UPDATE_ORDERITEM_TO_DB, JSON.parseObject(data, Orderitem.class));
            }
        });
        on(Event_Type.ORDER_GET, new Handler() {
            public Object handle(String data) {
                OrderInfo info = JSON.parseObject(data, OrderInfo.class);
                // The numeric order id is turned into a string for the lookup.
                return OrderManager.getInstance().getLocalOrder("" + info.orderID, info.termID);
            }
        });
        on(Event_Type.ORDER_HOLD_GET, new Handler() {
            public Object handle(String data) {
                return OrderManager.getInstance().getLocalHoldOrder(JSON.parseObject(data, LoginInfo.class));
            }
        });
        on(Event_Type.ORDER_GET_ALL_TYPE_TABLE, new Handler() {
            public Object handle(String data) {
                // The payload is a plain number, not JSON; text that isn't a number throws and
                // gives an empty answer.
                return OrderManager.getInstance().getAllOrders(Integer.parseInt(data.trim()));
            }
        });
        on(Event_Type.ORDER_GET_ALL_OPEN_ORDER, new Handler() {
            public Object handle(String data) {
                return TableManager.getInstance().getOpenOrders();
            }
        });
        on(Event_Type.ORDER_GET_ALL_OPEN_TAB, new Handler() {
            public Object handle(String data) {
                return TableManager.getInstance().getOpenTabOrders();
            }
        });
        on(Event_Type.ORDER_GET_ALL_ISSUE_ORDER, new Handler() {
            public Object handle(String sql) throws Exception {
                // The payload is SQL text whose first result column is read as a long order id.
                return queryOrders(sql);
            }
        });
        on(Event_Type.ORDER_GET_SPLIT_ORDER, new Handler() {
            public Object handle(String data) {
                // The payload is the order id as plain text, trimmed before parsing.
                return OrderManager.getInstance().getSplitsLocal(Long.valueOf(data.trim()));
            }
        });
        on(Event_Type.ORDER_STATUS_UPDATE, new Handler() {
            public Object handle(String data) {
                // The unlock result is wrapped in a one-element list, and TS_PUT then goes to all
                // clients, the sender included.
                List<Boolean> result = new ArrayList<Boolean>();
                result.add(TSManager.unlockTable(JSON.parseObject(data, TableStatus.class)));
                updateAllTS();
                return result;
            }
        });
        on(Event_Type.TS_GET, new Handler() {
            public Object handle(String data) {
                return TSManager.getTSS();
            }
        });
        on(Event_Type.TBL_GET, new Handler() {
            public Object handle(String data) {
                // Same pattern as the status update: the checked order info is the answer, and
                // TS_PUT follows for all clients.
                OrderInfo info = OrderManager.getInstance().checkLocalOrderID(JSON.parseObject(data, TableInfo.class));
                updateAllTS();
                return info;
            }
        });
        on(Event_Type.TBL_TRANSFER_ITEM, new Handler() {
            public Object handle(String data) {
                return TableManager.getInstance().transferItems(JSON.parseObject(data, TransferItems.class));
            }
        });
        on(Event_Type.TBL_CHANGE_NO, new Handler() {
            public Object handle(String data) {
                return TableManager.getInstance().updateOrder(JSON.parseObject(data, TableStatus.class));
            }
        });
        on(Event_Type.TBL_GET_TBLGROUP_CREATE, new Handler() {
            public Object handle(String data) {
                // Only the str field of the payload is used.
                TableGroupManager.getInstance().createTG(JSON.parseObject(data, StringInfo.class).str);
                return "OK";
            }
        });
        on(Event_Type.TBL_RESET_TBLGROUP, new Handler() {
            public Object handle(String data) {
                TableGroupManager.getInstance().resetTG(JSON.parseObject(data, StringInfo.class).str);
                return "OK";
            }
        });
        on(Event_Type.STOCK_GET_ALL, new Handler() {
            public Object handle(String data) {
                return StockManager.getInstance().getAllStockQty();
            }
        });
        on(Event_Type.STOCK_SET, new Handler() {
            public Object handle(String data) {
                StockUpdate su = JSON.parseObject(data, StockUpdate.class);
                // The item id, quantity and force quantity come from the payload; the last
                // argument is always true here.
                StockManager.getInstance().updateQty(su.itemid, su.qty, su.forceQty, true);
                return "OK";
            }
        });
        on(Event_Type.PREF_GET_ALL, new Handler() {
            public Object handle(String data) {
                return SettingUtils.getInstance().getAll();
            }
        });
        on(Event_Type.MENU_CHECK_NOW, new Handler() {
            public Object handle(String data) {
                // A client's request is passed on as a MENU_CHECK_NOW broadcast to every client,
                // the sender included.
                informAllMenuCheck();
                return "OK";
            }
        });
        on(Event_Type.REPORT_XZ, new Handler() {
            public Object handle(String data) {
                return ReportPrinter.getInstance().getReportData(JSON.parseObject(data, ReportType.class));
            }
        });
        on(Event_Type.EMPLOYEE_GET_TIMESHEET, new Handler() {
            public Object handle(String data) {
                // The payload is a number as plain text, parsed as a Long.
                return LoginManager.getLM().getLocalTimeSheet(Long.valueOf(data.trim()));
            }
        });
        on(Event_Type.EMPLOYEE_UPDATE_TIMESHEET, new Handler() {
            public Object handle(String data) {
                ClockInOutInfo info = JSON.parseObject(data, ClockInOutInfo.class);
                return LoginManager.getLM().updateLocalDB(info.staffID, info.type);
            }
        });
    }

    /**
     * Runs the raw query, then loads each returned id through the Order DAO, keeping the query's
     * row order. The raw results are closed even when a load throws.
     */
    private static List<Order> queryOrders(String sql) throws Exception {
        List<Order> orders = new ArrayList<Order>();
        GenericRawResults<Object[]> rawResults = DAO.getInstance().getDao(Order.class).queryRaw(sql, new DataType[]{DataType.LONG});
        try {
            for (Object[] os : rawResults) {
                orders.add((Order) DAO.getInstance().getDao(Order.class).queryForId(os[0]));
            }
        } finally {
            rawResults.close();
        }
        return orders;
    }

    /**
     * Counts the clients connected now; 0 before start or after stop.
     */
    public static int getCLientSize() {
        return server == null ? 0 : server.getAllClients().size();
    }

    public static void updateAllTS() {
        broadcast(Event_Type.TS_PUT);
    }

    public static void informAllMenuCheck() {
        broadcast(Event_Type.MENU_CHECK_NOW);
    }

    public static void broadcastAllStockQty() {
        broadcast(Event_Type.STOCK_PUT_ALL);
    }

    /**
     * Sends the event with an empty payload to every connected client; nothing happens while the
     * server is stopped.
     */
    private static void broadcast(String event) {
        if (server != null) {
            server.getBroadcastOperations().sendEvent(event, "");
        }
    }
}
