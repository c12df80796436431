/*
 * Shows the router's WAN link state, protocol, interface, address, first DNS server and current
 * receive and transmit rates. onCreate binds the labels, then a background thread queries
 * RouterConfigHelper for the interface fields and the traffic rates and posts one runnable to
 * mHandler that fills every label. The two queries fail independently, so the rates can still show
 * when the WAN query returns null.
 */
package com.galdarix.homecloud.router;

import android.os.Bundle;
import android.widget.TextView;

import com.galdarix.homecloud.BaseActivity;
import com.galdarix.homecloud.R;
import com.galdarix.homecloud.entity.IfaceBaseInfo;
import com.galdarix.homecloud.entity.TrafficInfo;
import com.galdarix.homecloud.router.helper.RouterConfigHelper;
import com.galdarix.homecloud.support.utils.MyHandler;

/**
 * WAN口信息
 */
public class WanInfoActivity extends BaseActivity {

    private TextView mTvConnectedStatus;
    private TextView mTvProtocol;
    private TextView mTvIfName;
    private TextView mTvIpAddress;
    private TextView mTvDns;
    private TextView mTvRxRate;
    private TextView mTvTxRate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActionBar.setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.wan_info_activity);
        setTitle(R.string.wan_info);
        mTvConnectedStatus = (TextView) findViewById(R.id.connected_status);
        mTvProtocol = (TextView) findViewById(R.id.protocol);
        mTvIfName = (TextView) findViewById(R.id.ifname);
        mTvIpAddress = (TextView) findViewById(R.id.ipaddr);
        mTvDns = (TextView) findViewById(R.id.dns);
        mTvRxRate = (TextView) findViewById(R.id.currxrate);
        mTvTxRate = (TextView) findViewById(R.id.curtxrate);

        new Thread(new Runnable() {

            @Override
            public void run() {
                // Names the WAN query and the fields it should return; IfaceBaseInfo carries them
                // back as connected, protocol, ifname, ipaddr and dnsaddr.
                final IfaceBaseInfo wanInfo = RouterConfigHelper.newInstance(mApp).getIfaceBaseInfo("WAN.getIfaceBaseInfo", "connected",
                        "protocol", "ifname", "ipaddr", "dnsaddr");
                final TrafficInfo trafficInfo = RouterConfigHelper.newInstance(mApp).getTrafficInfo("currxrate", "curtxrate");
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        // A null WAN result puts no_wan_connect into all five interface labels.
                        if (wanInfo == null) {
                            mTvConnectedStatus.setText(R.string.no_wan_connect);
                            mTvProtocol.setText(R.string.no_wan_connect);
                            mTvIfName.setText(R.string.no_wan_connect);
                            mTvIpAddress.setText(R.string.no_wan_connect);
                            mTvDns.setText(R.string.no_wan_connect);
                        } else {
                            mTvConnectedStatus.setText(wanInfo.connected ? R.string.connected : R.string.disconnected);
                            mTvProtocol.setText(wanInfo.protocol);
                            mTvIfName.setText(wanInfo.ifname);
                            // The address is shown only when ifname is present, not when ipaddr
                            // is; a missing ifname shows unknown.
                            if (wanInfo.ifname != null) {
                                mTvIpAddress.setText(wanInfo.ipaddr);
                            } else {
                                mTvIpAddress.setText(R.string.unknown);
                            }
                            // Only the first DNS entry is shown, so a list of two shows its first;
                            // a null or empty list shows unknown.
                            if ((wanInfo.dnsaddr != null) && (wanInfo.dnsaddr.size() > 0)) {
                                mTvDns.setText(wanInfo.dnsaddr.get(0));
                            } else {
                                mTvDns.setText(R.string.unknown);
                            }
                        }
                        if (trafficInfo == null) {
                            mTvRxRate.setText(R.string.request_fail);
                            mTvTxRate.setText(R.string.request_fail);
                        } else {
                            // Rates are shown as returned with a kbit suffix, so 512 becomes
                            // 512kbit.
                            mTvRxRate.setText(trafficInfo.currxrate + "kbit");
                            mTvTxRate.setText(trafficInfo.curtxrate + "kbit");
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Exists from construction, so the fetch thread started in onCreate can always post to it.
     */
    private MyHandler mHandler = new MyHandler(this);

}
