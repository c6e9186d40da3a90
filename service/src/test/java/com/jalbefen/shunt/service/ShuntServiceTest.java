/*
 * Runs the whole service in one Spring context on the shunt_test MySQL schema and uses it as its
 * clients do. Rules are matched through DealRuleShuntSettingService, and orders are looked up and
 * matched through IShuntBusiService, both directly and over Dubbo on port 20980. The MQ listener's
 * forwarding and the transaction checker are driven by hand. Every test starts from the four rules
 * that rules() writes and loads. The order lookup, the worksheet lookup and the forwarding
 * producer are Mockito beans whose answers each test sets.
 */
package com.jalbefen.shunt.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.openservices.ons.api.Action;
import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.MessageListener;
import com.aliyun.openservices.ons.api.PropertyKeyConst;
import com.aliyun.openservices.ons.api.SendResult;
import com.aliyun.openservices.ons.api.bean.ConsumerBean;
import com.aliyun.openservices.ons.api.bean.ProducerBean;
import com.aliyun.openservices.ons.api.bean.Subscription;
import com.aliyun.openservices.ons.api.bean.TransactionProducerBean;
import com.aliyun.openservices.ons.api.transaction.TransactionStatus;
import com.chinaunicom.cs.gcp.provider.api.OrderProviderOpenService;
import com.chinaunicom.cs.gcp.provider.vo.ResultVO;
import com.jalbefen.order.rpc.api.worksheet.WorksheetInfoRpcService;
import com.jalbefen.shunt.domain.DataLinkTest;
import com.jalbefen.shunt.domain.RuleShuntSettingData;
import com.jalbefen.shunt.func.api.DataLinkTestService;
import com.jalbefen.shunt.func.api.DealRuleShuntSettingService;
import com.jalbefen.shunt.func.api.RuleShuntSettingService;
import com.jalbefen.shunt.rpc.api.IShuntBusiService;

import java.util.List;

import org.apache.dubbo.config.ReferenceConfig;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.MockBean;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.config.CronTask;
import org.springframework.scheduling.config.ScheduledTask;
import org.springframework.scheduling.config.ScheduledTaskHolder;
import org.springframework.test.context.junit4.SpringRunner;

/**
 * The service as the start joins it, on the test database; the order system and the producer that
 * forwards messages are replaced by mocks, and no broker is reached.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(properties = {
        "spring.datasource.url=jdbc:mysql://127.0.0.1:3306/shunt_test",
        "dubbo.protocol.port=20980",
        "dubbo.application.qos-enable=false",
        "rocketmq.namesrvAddr=127.0.0.1:1"})
public class ShuntServiceTest {

    // Used to publish ContextRefreshedEvent again by hand, which makes the rules load anew.
    @Autowired
    ConfigurableApplicationContext context;
    @Autowired
    JdbcTemplate jdbc;
    @Autowired
    RuleShuntSettingService ruleShuntSettingService;
    @Autowired
    DealRuleShuntSettingService dealRuleShuntSettingService;
    @Autowired
    IShuntBusiService shuntBusiService;
    // Gives access to the scheduled tasks, so the rule refresh can be run now instead of waiting
    // for its cron.
    @Autowired
    ScheduledTaskHolder scheduledTaskHolder;

    @MockBean
    OrderProviderOpenService orderProviderOpenService;
    @MockBean
    WorksheetInfoRpcService worksheetInfoRpcService;
    // Replaced so that forwarded messages can be captured and nothing is sent; the consumer and
    // the transaction producer stay real beans.
    @MockBean
    ProducerBean producer;
    @Autowired
    ConsumerBean consumer;
    @Autowired
    TransactionProducerBean transactionProducer;

    // Empties both tables and writes one rule of each wildcard shape, with -1 standing for any
    // value. load is called directly because the rows change after the context has started and
    // loaded its rules.
    @Before
    public void rules() throws Exception {
        jdbc.update("DELETE FROM rule_shunt_setting");
        jdbc.update("DELETE FROM data_link_test");
        addRule("11", "12", "mall01", "-1");  // exact key, source mall only
        addRule("21", "-1", "-1", "g5");      // any category of 21, goods only
        addRule("-1", "30", "-1", "-1");      // category 30 of any province, everything
        addRule("-1", "-1", "mall99", "g9");  // any province and category, goods and mall
        ruleShuntSettingService.load();
    }

    // Writes the row only; matching ignores it until load, a refresh event or the scheduled task
    // reads the table.
    private void addRule(String province, String category, String sourceMall, String goods) {
        jdbc.update("INSERT INTO rule_shunt_setting (province_code, category_id, source_mall, goods) VALUES (?, ?, ?, ?)",
                province, category, sourceMall, goods);
    }

    // Packs the four keys into one RuleShuntSettingData, where categories and goods may be comma
    // lists, and returns the service's own verdict.
    private boolean check(String province, String categories, String sourceMall, String goods) {
        RuleShuntSettingData data = new RuleShuntSettingData();
        data.setProvinceCode(province);
        data.setCategoryId(categories);
        data.setSourceMall(sourceMall);
        data.setGoods(goods);
        return dealRuleShuntSettingService.checkShuntRule(data);
    }

    // Status 0 with data shaped as getOrderInfo reads it: province, categories and goods codes
    // under data.order, and the source mall under data.request. The values are pasted in
    // unescaped, so they must not contain quotes.
    private static ResultVO order(String province, String categories, String goods, String sourceMall) {
        return new ResultVO(0, JSON.parseObject("{\"data\":{\"order\":{\"provinceCode\":\"" + province
                + "\",\"goodsCatagories\":\"" + categories + "\",\"goodsCodes\":\"" + goods
                + "\"},\"request\":{\"sourceMall\":\"" + sourceMall + "\"}}}"));
    }

    // A Dubbo client pointed straight at this context's provider, so calls go through the network
    // and serialization instead of the local bean.
    private <T> T remote(Class<T> type) {
        ReferenceConfig<T> reference = new ReferenceConfig<>();
        reference.setInterface(type);
        reference.setUrl("dubbo://127.0.0.1:20980");
        return reference.get();
    }

    @Test
    public void loadsTheRulesWhenTheContextIsRefreshed() {
        addRule("41", "42", "mall41", "-1");
        // Written after setup, so the loaded rules do not hold it yet.
        assertFalse(check("41", "42", "mall41", "g1"));

        context.publishEvent(new ContextRefreshedEvent(context));

        assertTrue(check("41", "42", "mall41", "g1"));
        // The four setup rules plus this one give five entries after the reload.
        assertEquals(5, ruleShuntSettingService.getStoreMap().size());
    }

    @Test
    public void reloadsTheRulesOnTheConfiguredSchedule() {
        addRule("51", "52", "mall51", "-1");
        // Takes the first cron task; the check on its expression, minute 0, 15, 30 and 45 of each
        // hour, confirms it is the rule refresh.
        ScheduledTask refresh = scheduledTaskHolder.getScheduledTasks().stream()
                .filter(task -> task.getTask() instanceof CronTask).findFirst().get();
        assertEquals("0 */15 * * * ?", ((CronTask) refresh.getTask()).getExpression());

        // Runs the task body on the test thread, so the reload is finished before the next check.
        refresh.getTask().getRunnable().run();

        assertTrue(check("51", "52", "mall51", "g1"));
    }

    @Test
    public void matchesTheFourKeysWithWildcards() {
        assertTrue(check("11", "12", "mall01", "g1"));
        // The key is exact but the mall is wrong: rule one wants mall01, and no wildcard rule
        // covers province 11 with category 12.
        assertFalse(check("11", "12", "mall02", "g1"));
        assertTrue(check("21", "77", "mall02", "g5"));
        // Only the category-30 rule fits, and its three -1 columns accept province 99 and any mall
        // and goods.
        assertTrue(check("99", "30", "any", "any"));
        assertTrue(check("99", "55", "mall99", "g9"));
        // Rule four needs both mall99 and g9, so g8 misses; the next line misses on the mall
        // instead.
        assertFalse(check("99", "55", "mall99", "g8"));
        assertFalse(check("99", "55", "mall98", "g9"));
    }

    @Test
    public void matchesAnyElementOfTheCategoryAndGoodsLists() {
        // Any element of the category list may hit: 12 in 40,12 meets rule one, while 40,41 has no
        // match.
        assertTrue(check("11", "40,12", "mall01", "g1"));
        assertFalse(check("11", "40,41", "mall01", "g1"));
        assertTrue(check("21", "77", "mall02", "g1,g5"));
        assertFalse(check("21", "77", "mall02", "g1,g6"));
        // Goods are compared as whole list elements, so g55 does not meet the g5 rule.
        assertFalse(check("21", "77", "mall02", "g55"));
    }

    @Test
    public void comparesOnlyTheSourceMallWhenGoodsAreEmpty() {
        // the rules' goods are not compared: 21's goods-only rule has mall -1 and hits
        assertTrue(check("21", "77", "mall02", null));
        // Empty goods act like null: rule four's mall99 alone decides.
        assertTrue(check("99", "55", "mall99", ""));
        // No rule accepts province 98 with category 55 and mall98, so this misses even without
        // goods.
        assertFalse(check("98", "55", "mall98", null));
    }

    @Test
    public void getsTheOrderDataForMatching() throws Exception {
        // The string id is passed as a Long. goodsCatagories comes back as categoryId and
        // goodsCodes as goods.
        when(orderProviderOpenService.getDataFromDB(2105140000001000L)).thenReturn(order("11", "12", "g1,g2", "mall01"));
        when(worksheetInfoRpcService.getOrderInfoByWorksheetId("WS1"))
                .thenReturn("{\"provinceCode\":\"21\",\"sourceMall\":\"mall02\",\"goodsCatagories\":\"77\"}");

        JSONObject byOrder = shuntBusiService.getOrderInfo("2105140000001000", "WS1");
        assertEquals("11", byOrder.getString("provinceCode"));
        assertEquals("12", byOrder.getString("categoryId"));
        assertEquals("g1,g2", byOrder.getString("goods"));
        assertEquals("mall01", byOrder.getString("sourceMall"));

        // With no order id the worksheet's JSON is used; it has no goods, so the key is absent
        // rather than empty.
        JSONObject byWorksheet = shuntBusiService.getOrderInfo(null, "WS1");
        assertEquals("21", byWorksheet.getString("provinceCode"));
        assertEquals("77", byWorksheet.getString("categoryId"));
        assertEquals("mall02", byWorksheet.getString("sourceMall"));
        assertNull(byWorksheet.get("goods"));
    }

    @Test
    public void answersAnEmptyOrderWhenTheOrderSystemHasNone() throws Exception {
        when(orderProviderOpenService.getDataFromDB(1L)).thenReturn(new ResultVO(1, null));
        when(worksheetInfoRpcService.getOrderInfoByWorksheetId("WS0")).thenReturn("{}");

        // every field empty
        assertEquals("{}", shuntBusiService.getOrderInfo("1", null).toJSONString());
        // A worksheet answered as {} also gives an object with no keys.
        assertEquals("{}", shuntBusiService.getOrderInfo(null, "WS0").toJSONString());
    }

    @Test
    public void matchesByInfoOverRpc() throws Exception {
        IShuntBusiService remote = remote(IShuntBusiService.class);

        assertTrue(remote.matchShuntRuleByInfo("11", "12", "mall01", "g1"));
        assertTrue(remote.matchShuntRuleByInfo("21", "77", "mall02", null));
        assertFalse(remote.matchShuntRuleByInfo("11", "12", "mall02", "g1"));
        // A null source mall misses even though rule one's other keys match.
        assertFalse(remote.matchShuntRuleByInfo("11", "12", null, "g1"));
    }

    @Test
    public void matchesByOrderOrWorksheetId() throws Exception {
        when(orderProviderOpenService.getDataFromDB(2105140000001000L)).thenReturn(order("11", "40,12", "g1", "mall01"));
        when(orderProviderOpenService.getDataFromDB(2105140000002000L)).thenReturn(order("11", "12", "g1", "mall02"));
        when(orderProviderOpenService.getDataFromDB(3L)).thenReturn(new ResultVO(1, null));
        when(worksheetInfoRpcService.getOrderInfoByWorksheetId("WS1"))
                .thenReturn("{\"provinceCode\":\"21\",\"sourceMall\":\"mall02\",\"goodsCatagories\":\"77\"}");

        // The category list 40,12 meets rule one through its 12.
        assertTrue(shuntBusiService.matchShuntRuleById("2105140000001000", null));
        // the order id wins over the worksheet id
        assertFalse(shuntBusiService.matchShuntRuleById("2105140000002000", "WS1"));
        // Status 1 for order 3 carries no data, so nothing can match.
        assertFalse(shuntBusiService.matchShuntRuleById("3", null));
        assertTrue(shuntBusiService.matchShuntRuleById(null, "WS1"));
        // An empty order id counts as absent, so worksheet WS1 decides: province 21, category 77,
        // mall02 and no goods meet rule two.
        assertTrue(shuntBusiService.matchShuntRuleById("", "WS1"));
    }

    @Test
    public void matchesNothingWithoutAnId() throws Exception {
        assertFalse(shuntBusiService.matchShuntRuleById("", null));
        // With both ids missing, neither lookup is called at all.
        verify(orderProviderOpenService, never()).getDataFromDB(any());
        verify(worksheetInfoRpcService, never()).getOrderInfoByWorksheetId(any());
    }

    @Test
    public void listsTheDataLinkRowsOverRpc() {
        // Written straight to the table and read back over Dubbo, so DataLinkTest's serialization
        // is covered too.
        jdbc.update("INSERT INTO data_link_test (id, name) VALUES (?, ?)", 7L, "link");

        List<DataLinkTest> rows = remote(DataLinkTestService.class).list();

        assertEquals(1, rows.size());
        assertEquals(Long.valueOf(7), rows.get(0).getId());
        assertEquals("link", rows.get(0).getName());
    }

    // Fetches the listener that the consumer holds for topic holly_order_topic and expression *. A
    // null result here means the configured rocketmq topic or tag differs from these values.
    private MessageListener orderListener() {
        Subscription subscription = new Subscription();
        subscription.setTopic("holly_order_topic");
        subscription.setExpression("*");
        return consumer.getSubscriptionTable().get(subscription);
    }

    @Test
    public void forwardsAHitToTheNewTopicAndAMissToTheOldOne() throws Exception {
        when(orderProviderOpenService.getDataFromDB(2105140000001000L)).thenReturn(order("11", "12", "g1", "mall01"));
        when(orderProviderOpenService.getDataFromDB(2105140000002000L)).thenReturn(order("11", "12", "g1", "mall02"));
        // A non-null SendResult counts as sent; a null one makes the listener ask for redelivery.
        when(producer.send(any())).thenReturn(new SendResult());
        String hit = "{\"orderId\":\"2105140000001000\"}";
        // The body is forwarded unchanged, extra fields and spacing included.
        String miss = "{\"orderId\":\"2105140000002000\", \"note\":\"as sent\"}";

        MessageListener listener = orderListener();
        // Order 2105140000001000 meets rule one, so it goes to the new topic; the second order's
        // mall02 misses and goes to the old one.
        assertEquals(Action.CommitMessage, listener.consume(new Message("holly_order_topic", "a", hit.getBytes()), null));
        assertEquals(Action.CommitMessage, listener.consume(new Message("holly_order_topic", "b", miss.getBytes()), null));

        ArgumentCaptor<Message> forwarded = ArgumentCaptor.forClass(Message.class);
        // Sends are captured in consume order: index 0 is the hit and index 1 the miss.
        verify(producer, times(2)).send(forwarded.capture());
        Message toNew = forwarded.getAllValues().get(0);
        assertEquals("shunt_new_topic", toNew.getTopic());
        assertEquals("newOpCenter", toNew.getTag());
        assertEquals(hit, new String(toNew.getBody()));
        Message toOld = forwarded.getAllValues().get(1);
        assertEquals("shunt_old_topic", toOld.getTopic());
        assertEquals("oldOpCenter", toOld.getTag());
        assertEquals(miss, new String(toOld.getBody()));
    }

    @Test
    public void asksForRedeliveryWhenAMessageIsNotForwarded() throws Exception {
        when(orderProviderOpenService.getDataFromDB(2105140000001000L)).thenReturn(order("11", "12", "g1", "mall01"));

        MessageListener listener = orderListener();
        // A body that is not JSON gets no send at all, only a request for redelivery.
        assertEquals(Action.ReconsumeLater, listener.consume(new Message("holly_order_topic", "a", "not json".getBytes()), null));
        verify(producer, never()).send(any());
        // the producer's send answers null
        assertEquals(Action.ReconsumeLater,
                listener.consume(new Message("holly_order_topic", "a", "{\"orderId\":\"2105140000001000\"}".getBytes()), null));
    }

    @Test
    public void commitsHalfMessagesOfItsOwnGroup() {
        // The group comes from rocketmq.groupid, set on top of the shared client properties.
        assertEquals("GID_shunt_transaction", transactionProducer.getProperties().getProperty(PropertyKeyConst.GROUP_ID));
        // The checker commits whatever half message it is shown, here one from an unrelated topic.
        assertEquals(TransactionStatus.CommitTransaction,
                transactionProducer.getLocalTransactionChecker().check(new Message("any_topic", "a", "{}".getBytes())));
    }
}
