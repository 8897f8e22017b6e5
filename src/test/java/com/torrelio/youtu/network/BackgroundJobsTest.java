/*
 * Runs the background jobs against the backend that StandIn.backend() answers, in the order
 * MainService.init starts them: heartbeat, node list, load and delay refreshes, speed tests and
 * resource downloads. Each test then checks what the jobs left in LocalDataManager and the
 * in-memory singletons. Tests log in through AccountScreenTest.logIn and seed values each job must
 * overwrite. After starting the job they poll with waitFor, since results arrive from other
 * threads. cachesSavedOnReleaseComeBackOnInit instead checks that saved caches return through
 * DATA.init().
 */
package com.torrelio.youtu.network;

import static com.torrelio.youtu.DBControlor.LoginAndNodesTest.startLink;
import static com.torrelio.youtu.StartAppTest.waitFor;
import static com.torrelio.youtu.ui.AccountScreenTest.logIn;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import com.torrelio.youtu.App;
import com.torrelio.youtu.StartAppTest;
import com.torrelio.youtu.CacheStruct.CustomerConfig;
import com.torrelio.youtu.CacheStruct.NodeBettweenData;
import com.torrelio.youtu.CacheStruct.NodeListInfo;
import com.torrelio.youtu.NetworkFramework.NetworkBase;
import com.torrelio.youtu.NetworkFramework.TcpConnectionY;
import com.torrelio.youtu.data.GsonUtil;
import com.torrelio.youtu.network.LocalDataManager.CacheKey;
import com.torrelio.youtu.pojo.DownloadTask;
import com.torrelio.youtu.pojo.NodeDynamicData;
import com.torrelio.youtu.pojo.ResourceManager;
import com.torrelio.youtu.pojo.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.List;
import java.util.Map;
import java.util.Set;

import standin.StandIn;

/** The jobs MainService.init starts after the link, run as it starts them, against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
    /**
     * Shared singleton; each test sets the keys its checks depend on before running a job.
     */
    private static final LocalDataManager DATA = LocalDataManager.getInstance();

    @Test
    public void heartbeatRefreshesPlanConnectDataAndPoints() throws Exception {
        logIn("background-jobs", false);
        StandIn.backend().grantPlan(UserInfo.getInstance().getUsername(), 1, 30);
        // Plan and connect data are cleared and points set to "stale", so each assertion below can
        // pass only after the heartbeat writes new values.
        UserInfo.getInstance().setPlan(null);
        UserInfo.getInstance().setConnectdata(null);
        UserInfo.getInstance().setPoints("stale");
        HeartTask.getInstance().go(App.getInstance());
        // New connect data shows a heartbeat reply was applied; the poll allows up to 10 s.
        assertTrue(waitFor(() -> UserInfo.getInstance().getConnectdata() != null, 10000));
        assertEquals("0", UserInfo.getInstance().getPoints());
        assertEquals(1, UserInfo.getInstance().getPlan().get(0).getType());
        // The cached USER_INFO string must contain the new connect data, so the heartbeat also
        // saved UserInfo.
        assertTrue(DATA.getString(CacheKey.USER_INFO).contains(UserInfo.getInstance().getConnectdata()));
    }

    @Test
    public void nodeJobsCacheTheirDataAndSpeedTestStoresMinimumPlusDelayAdd() throws Exception {
        logIn("background-jobs", false);
        // Node info replies are delayed by 20 ms, which gives the delay check below a known lower
        // bound.
        StandIn.backend().delayNodeInfo(20);
        NodeDynamicData dynamic = NodeDynamicData.getInstance();
        // 99 and the delay -2 are seeds: the wait below passes only once the jobs replace them.
        dynamic.setNodeLoad(1, 99);
        dynamic.setNodeDelay(1, -2, 0);
        dynamic.setNodeDelay(2, -2, 0);
        for (CacheKey key : new CacheKey[]{CacheKey.NODE_LIST_TIME, CacheKey.NODE_LOAD_TIME, CacheKey.NODE_BETTWEEN_DATA_TIME}) {
            // Zero update times make each time-gated job treat its cache as stale and fetch.
            DATA.setData(key, 0L);
        }
        UpdateNodeDataTask.getInstance().go();
        // The network is off when the speed test begins and comes back through startLink
        // afterwards, so the speed test must cope with a link that returns late.
        StartAppTest.network(false);
        SpeedTestTask.getInstance().go();
        startLink(); // the network comes back after the speed test started
        UpdateNodeListTask.getInstance().go();
        UpdateNodeLoadTask.getInstance().go();
        // Up to 30 s for all jobs: each cache time is set, both delays are measured, and the "jp"
        // area delay equals node 2's delay, or -1 when that delay is 0.
        assertTrue(waitFor(() -> DATA.getLong(CacheKey.NODE_LIST_TIME) > 0 && DATA.getLong(CacheKey.NODE_LOAD_TIME) > 0
                && DATA.getLong(CacheKey.NODE_BETTWEEN_DATA_TIME) > 0 && dynamic.getNodeDelay(1) >= 0 && dynamic.getNodeDelay(2) >= 0
                && NodeListInfo.getInstance().getAreaDelay("jp") == (dynamic.getNodeDelay(2) > 0 ? dynamic.getNodeDelay(2) : -1), 30000));
        assertTrue(dynamic.getNodeLoad(1) != 99);
        // The node list is cached as a JSON array of two entries.
        assertEquals(2, GsonUtil.getInstance().json2Bean(DATA.getString(CacheKey.NODE_LIST), Object[].class).length);
        assertTrue(NodeBettweenData.getInstance().getDelay("1", "2") > 0);
        // delay_add per node: 5 for node 1 and 8 for node 2.
        int[] delayAdd = {5, 8};
        for (int id = 1; id <= 2; id++) {
            // node info answers after 20 ms: the minimum is at least that, then delay_add is added
            int delay = dynamic.getNodeDelay(id);
            // For example, node 2 must be at least 20 + 8 = 28 and below 8 + 1000 = 1008.
            assertTrue("node " + id + ": " + delay, delay >= 20 + delayAdd[id - 1] && delay < delayAdd[id - 1] + 1000);
        }
        // each finished speed test closes its connection
        Field selector = NetworkBase.class.getDeclaredField("m_selector");
        selector.setAccessible(true);
        Set<SelectionKey> keys = ((Selector) selector.get(NetworkBase.getInstance())).keys();
        // Within 3 s, no open channel may remain whose connection context is a SpeedTestContext.
        assertTrue(waitFor(() -> keys.stream().noneMatch(k -> k.channel().isOpen()
                && ((TcpConnectionY) k.attachment()).getContext() instanceof SpeedTestTask.SpeedTestContext), 3000));
    }

    @Test
    public void cachesSavedOnReleaseComeBackOnInit() {
        NodeDynamicData.getInstance().setNodeDelay(7, 42, 1234L);
        // release saves the node caches, including node 7's delay 42 and update time 1234.
        NodeCache.getInstance().release();
        // NodeBettweenData is stored with the given JSON text, a single delay of 33 from node 1 to
        // node 2.
        DATA.setData(CacheKey.NODE_BETTWEEN_DATA, NodeBettweenData.getInstance(), "[{\"src\":\"1\",\"dst\":\"2\",\"delay\":33}]");
        DATA.setData(CacheKey.CUSTOMER_CONFIG, "{\"type\":1,\"value\":\"tg://support\",\"sub_type\":0}");
        UserInfo.restore("{\"user_id\":\"77\",\"username\":\"u77\"}");
        // save writes the restored user, id 77, to storage.
        UserInfo.getInstance().save();

        // Each in-memory cache is emptied, so the asserts can pass only if DATA.init reloads them.
        NodeDynamicData.getInstance().restore("{}");
        NodeBettweenData.getInstance().init(List.of());
        CustomerConfig.stringToObject("{}");
        UserInfo.restore("{}");
        DATA.init();
        assertEquals(42, NodeDynamicData.getInstance().getNodeDelay(7));
        assertEquals(1234L, NodeDynamicData.getInstance().getNodeDelayUpdateTime(7));
        assertEquals(33, NodeBettweenData.getInstance().getDelay("1", "2"));
        assertEquals("tg://support", CustomerConfig.getInstance().getValue());
        assertEquals("77", UserInfo.getInstance().getUser_id());
    }

    @Test
    public void bundledH5LoadsAndOfferedPackagesDownloadAfterLogin() throws Exception {
        Context context = App.getAppContext();
        // Loads the h5 files packaged in assets into H5RESOURCE_DATA as a map from file name to
        // bytes.
        ResourceManager.loadDefaultH5Resource();
        @SuppressWarnings("unchecked")
        Map<String, byte[]> bundled = (Map<String, byte[]>) DATA.getObject(CacheKey.H5RESOURCE_DATA);
        // The map holds exactly the files listed under assets/h5.
        assertEquals(Set.of(context.getAssets().list("h5")), bundled.keySet());
        byte[] index;
        try (InputStream in = context.getAssets().open("h5/index.html")) {
            index = in.readAllBytes();
        }
        assertArrayEquals(index, bundled.get("index.html"));

        logIn("background-jobs", false);
        // Blanking the stored versions and h5 data makes the next login treat every offered
        // package as new.
        for (CacheKey key : new CacheKey[]{CacheKey.H5RESOURCE_KYE, CacheKey.ICON_KYE, CacheKey.AD_KYE}) {
            DATA.setData(key, "");
        }
        DATA.setData(CacheKey.H5RESOURCE_DATA, null, null);
        // This second login triggers downloads of the packages its version list offers.
        logIn("background-jobs", false);
        // Up to 30 s for the h5 data and for both the icon and ad versions to be stored.
        assertTrue(waitFor(() -> DATA.getObject(CacheKey.H5RESOURCE_DATA) != null
                && !DATA.getString(CacheKey.ICON_KYE).isEmpty() && !DATA.getString(CacheKey.AD_KYE).isEmpty(), 30000));
        for (UserInfo.Version v : UserInfo.getInstance().getVersion()) {
            // The stored value must match each offered package: the version for h5 and icon, and
            // the info text for ad.
            switch (v.getType()) {
                case "h5" -> assertEquals(v.getVersion(), DATA.getString(CacheKey.H5RESOURCE_KYE));
                case "icon" -> assertEquals(v.getVersion(), DATA.getString(CacheKey.ICON_KYE));
                case "ad" -> assertEquals(v.getInfo(), DATA.getString(CacheKey.AD_CONFIG));
            }
        }
        @SuppressWarnings("unchecked")
        Map<String, byte[]> saved = (Map<String, byte[]>) DATA.getObject(CacheKey.H5RESOURCE_DATA);
        // The downloaded index.html matches the packaged one byte for byte.
        assertArrayEquals(index, saved.get("index.html"));
        // The icon package is unpacked into the files directory.
        assertTrue(new File(context.getFilesDir(), "icon/server_icon_hk.png").isFile());
    }

    @Test
    public void aSizeThatIsAMultipleOf8192GetsItsLastSegment() throws Exception {
        startLink();
        UserInfo.Version v = GsonUtil.getInstance().json2Bean(
                "{\"type\":\"h5\",\"version\":\"v\",\"sha256\":\"00\",\"pack_size\":\"16384\"}", UserInfo.Version.class);
        DownloadTask download = DownloadTask.getNewInstance();
        download.addDownloadTask(v, ResourceManager.ResourceType.RT_H5, "slip", true);
        Field tasks = DownloadTask.class.getDeclaredField("task");
        tasks.setAccessible(true);
        // The private task map is keyed by the sha256 "00" and read by reflection.
        Object item = ((Map<?, ?>) tasks.get(download)).get("00");
        Field segments = item.getClass().getDeclaredField("fileSegment");
        segments.setAccessible(true);
        // Offsets 0 and 8192 only: the last segment at 8192 is present, and no empty one at 16384
        // is added.
        assertEquals(Set.of(0, 8192), ((Map<?, ?>) segments.get(item)).keySet());
        // Cancels the task so no download keeps running into later tests.
        download.onCancelTask("00");
    }

    @Test
    public void customerConfigComesFromTheLoginReplyAndTheDeviceNameIsStoredOnce() throws Exception {
        logIn("background-jobs", false);
        // Clearing both the stored and in-memory config means only the next login can supply it.
        DATA.setData(CacheKey.CUSTOMER_CONFIG, null, null);
        CustomerConfig.stringToObject("{}");
        logIn("background-jobs", false);
        assertEquals("http://127.0.0.5/support", CustomerConfig.getInstance().getValue());
        assertEquals(2, CustomerConfig.getInstance().getSub_type());
        // The stored config's "value" matches the one in memory, so the login reply was also
        // saved.
        assertEquals(CustomerConfig.getInstance().getValue(),
                GsonUtil.getInstance().getJsonChile(DATA.getString(CacheKey.CUSTOMER_CONFIG), "value"));

        String name = DATA.getString(CacheKey.DEVICE_NAME);
        assertNotNull(name);
        // The bluetooth_name setting changes before onCreate runs again, yet the stored name must
        // stay as first stored.
        Settings.Secure.putString(App.getAppContext().getContentResolver(), "bluetooth_name", "renamed " + name);
        App.getInstance().onCreate();
        assertEquals(name, DATA.getString(CacheKey.DEVICE_NAME));
    }
}
