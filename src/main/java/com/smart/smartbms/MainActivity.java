/*
 * Runs a Bluetooth LE battery-monitor screen from one activity with three tab fragments (live
 * values, cell voltages, settings), a device search dialog and a polling thread. Everything
 * funnels through messageHandler on the main thread. What 3 means a frame waits in receiveBuffer
 * and is parsed into monitorData, cellData or configData, then drawn. What 6 calls
 * sendPendingCommand, which sends one frame per call: a queued switch command if any, else the
 * poll for the visible tab. Eleven of the twelve command arrays carry the password at offsets 2 to
 * 5, written by applyPassword, which must run before any of them is sent.
 */
package com.smart.smartbms;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.ble.BalanceAdapter;
import app.ble.BatteryFragment;
import app.ble.BatteryListAdapter;
import app.ble.BatteryVoltages;
import app.ble.BleGattCallback;
import app.ble.Crc16Table;
import app.ble.DeviceListAdapter;
import app.ble.DeviceScanCallback;
import app.ble.FragmentTabAdapter;
import app.ble.MonitorData;
import app.ble.MonitorFragment;
import app.ble.PasswordStore;
import app.ble.PollingTask;
import app.ble.ProtocolParser;
import app.ble.SettingFragment;
import app.ble.ToastHelper;
import app.ble.ValueBuffer;

import com.google.android.material.tabs.TabLayout;
import com.smart.smartbmsEN.R;

import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {
	/**
	 * Shared three-decimal pattern for voltage, current, power and amp-hour readouts, so 12.3456
	 * is shown as 12.346.
	 */
	public DecimalFormat decimalFormat = new DecimalFormat("0.000");
	/**
	 * Static, so it is shared across instances; the case-3 handler takes byte 0 as the frame type
	 * and reads type-3 frames up to offset 105, all inside its 256 bytes.
	 */
	public static byte[] receiveBuffer = new byte[256];
	public FragmentTabAdapter pagerAdapter;
	/**
	 * Latest live values from type-1 frames; in switchState bit 0 mirrors the OUT switch and bit 1
	 * the IN switch, as both the frame handler and the switch listeners use them.
	 */
	public MonitorData monitorData = new MonitorData();
	/**
	 * Per-cell values from type-2 frames; computeStatistics fills the min, max, average and sum
	 * fields that the voltage tab shows.
	 */
	public BatteryVoltages cellData = new BatteryVoltages();
	public boolean outSwitchOn;
	public boolean inSwitchOn;
	/**
	 * Set when a switch command is queued or sent, so the next monitor frame leaves the Switch
	 * widgets as they are and only clears this flag.
	 */
	public boolean switchUpdating;
	/**
	 * Holds the last text from what 1, 5 and 7 messages, which may be any status text, not only a
	 * time.
	 */
	public String systemTime;

	public MainActivity() {
		new ValueBuffer();
	}

	/**
	 * Each call sends at most one frame. The first call after skipNextRefresh is set sends nothing
	 * and only clears the flag. A switch press therefore skips one tick and goes out on the next.
	 * With skipNextRefresh true and pendingCommand 3, call one returns early and call two sends
	 * outOnCommand and resets pendingCommand to 0.
	 */
	public void sendPendingCommand() {
		// skipNextRefresh starts true, so the very first tick after launch sends nothing; switch
		// presses and Save set it again.
		if (true == skipNextRefresh) {
			skipNextRefresh = false;
			return;
		}
		if (0 != pendingCommand) {
			switchUpdating = true;
			if (1 == pendingCommand) {
				// The local bits are changed before any reply arrives, so later presses toggle
				// from the new state; 0xfd clears bit 1 and 0xfe clears bit 0 while keeping the
				// other bits.
				monitorData.switchState |= 2;
				inSwitchOn = true;
				gattCallback.sendData(inOnCommand);
			} else if (2 == pendingCommand) {
				monitorData.switchState &= 0xfd;
				inSwitchOn = false;
				gattCallback.sendData(inOffCommand);
			} else if (3 == pendingCommand) {
				monitorData.switchState |= 1;
				outSwitchOn = true;
				gattCallback.sendData(outOnCommand);
			} else if (4 == pendingCommand) {
				monitorData.switchState &= 0xfe;
				outSwitchOn = false;
				gattCallback.sendData(outOffCommand);
			} else if (5 == pendingCommand) {
				gattCallback.sendData(inAhCommand);
			} else if (6 == pendingCommand) {
				gattCallback.sendData(outAhCommand);
			}
			// Cleared after one send, so each queued command goes out once; a value outside 1 to 6
			// is also dropped here without sending.
			pendingCommand = 0;
		} else {
			// With nothing queued, only the monitor and voltage tabs are polled; on the settings
			// tab (2), or while currentTab is 100, the tick sends nothing.
			if (MONITOR_TAB == currentTab) {
				gattCallback.sendData(monitorTabCommand);
			} else if (BATTERY_TAB == currentTab) {
				gattCallback.sendData(batteryTabCommand);
			}
		}
	}
	/**
	 * Builds the tabs, the message handler, the password state and, when no device address is set,
	 * the search dialog. The device link itself is set up later, from the search dialog's list.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// An instance that is not the task root closes at once; super.onCreate must still run
		// first, as Activity requires it before finish.
		if (!isTaskRoot()) {
			super.onCreate(savedInstanceState);
			finish();
			return;
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		toastHelper = new ToastHelper(this);
		monitorFragment = new MonitorFragment();
		voltageFragment = new BatteryFragment();
		settingFragment = new SettingFragment();
		viewPager = (ViewPager) findViewById(R.id.view_ctrl);
		tabLayout = (TabLayout) findViewById(R.id.tabctrl);
		fragments.add(monitorFragment);
		fragments.add(voltageFragment);
		fragments.add(settingFragment);
		pagerAdapter = new FragmentTabAdapter(getSupportFragmentManager(), fragments);
		viewPager.setAdapter(pagerAdapter);
		// A limit of 5 is above the three pages, so all three fragments stay attached and the
		// views the handler writes into remain present while another tab is shown.
		viewPager.setOffscreenPageLimit(5);
        tabLayout.setupWithViewPager(viewPager);
		// Titles are set after setupWithViewPager, which builds the tabs from the adapter and
		// would replace earlier titles.
		tabLayout.getTabAt(0).setText("Monitor");
		tabLayout.getTabAt(1).setText("Voltage");
		tabLayout.getTabAt(2).setText("Setting");
		TabLayout.OnTabSelectedListener tabListener = new TabLayout.OnTabSelectedListener() {
				@Override
				public void onTabUnselected(TabLayout.Tab tab) {
					// 100 matches neither tab constant, so no poll is sent and no frame is drawn
					// between an unselect and the next select.
					currentTab = 100;
				}

				@Override
				public void onTabSelected(TabLayout.Tab tab) {
					// Each selection of the voltage tab builds fresh 4-column grids and adapters,
					// taking batteryList from batteryView and balancedList from the fragment's own
					// view; both views must exist by then.
					currentTab = tab.getPosition();
					if (BATTERY_TAB == currentTab) {
						batteryList = (RecyclerView)batteryView.findViewById(R.id.batterylist);
						GridLayoutManager gridManager = new GridLayoutManager(MainActivity.this, 4);
						batteryList.setLayoutManager(gridManager);
						batteryAdapter = new BatteryListAdapter(MainActivity.this);
						batteryList.setAdapter(batteryAdapter);
						balancedList = (RecyclerView)voltageFragment.getView().findViewById(R.id.balancedlist);
						GridLayoutManager gridManager1 = new GridLayoutManager(MainActivity.this, 4);
						balancedList.setLayoutManager(gridManager1);
						balancedAdapter = new BalanceAdapter(MainActivity.this);
						balancedList.setAdapter(balancedAdapter);
					}
				}
				@Override
				public void onTabReselected(TabLayout.Tab tab) {

				}
			};
		tabLayout.addOnTabSelectedListener(tabListener);

		// Created on the main thread without an explicit Looper, so it binds to the main Looper
		// and handles frames and view updates one message at a time, in order.
		messageHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				// What 1 writes status text into the activity-level SystemTime view; what 5 writes
				// into the monitor fragment's view of the same id, skipped until that fragment has
				// reported its view.
				case 1:
					systemTime = (String) msg.obj;
					systemTimeView = findViewById(R.id.SystemTime);
					systemTimeView.setText(systemTime);
					break;
				case 5:
					systemTime = (String) msg.obj;
					if (null != monitorView) {
						monitorTimeView = monitorView.findViewById(R.id.SystemTime);
						monitorTimeView.setText(systemTime);
					}
					break;
				case 7:
					systemTime = (String) msg.obj;
					toastHelper.showToast(systemTime);
					break;
				// What 3 means a frame sits in receiveBuffer; byte 0 picks the layout: 1 live
				// values, 3 the configuration block, 2 cell voltages, any other value a four-byte
				// status code.
				case 3:
					String TpS;
					byte frameType = receiveBuffer[0];
					if (frameType == 1) {
						// A monitor frame breaks the run of status replies counted in frameState.
						frameState = 0;
						boolean result = false;
						try {
							// ByteBuffer reads big-endian by default; the layout is state at 2,
							// alarms at 3, seven floats at 4 to 31, running seconds at 32 to 35,
							// cycle count at 36 and 37, meter at 38 and 39.
							ByteBuffer MessageBuffer = ByteBuffer.wrap(receiveBuffer);
							monitorData.switchState = receiveBuffer[2];
							monitorData.alarmFlags = receiveBuffer[3];
							MessageBuffer.position(4);
							monitorData.totalVoltage = MessageBuffer.getFloat();
							monitorData.outCurrent = MessageBuffer.getFloat();
							monitorData.inCurrent = MessageBuffer.getFloat();
							monitorData.temperature1 = MessageBuffer.getFloat();
							monitorData.temperature2 = MessageBuffer.getFloat();
							monitorData.outAh = MessageBuffer.getFloat();
							monitorData.inAh = MessageBuffer.getFloat();
							monitorData.runningSeconds = MessageBuffer.getInt();
							monitorData.cycleCount = MessageBuffer.getShort();
							monitorData.meterPercent = MessageBuffer.getShort();
							result = true;
						} catch (Exception e) {
							// an unreadable frame is skipped
						}
						// Only drawn on the monitor tab; when a read throws, the fields read
						// before it are already stored in monitorData but nothing is drawn.
						if (currentTab == MONITOR_TAB && true == result) {
							// The larger of the two currents is charted, and each direction gets
							// its own line color and label prefix.
							if (monitorData.inCurrent > monitorData.outCurrent){
								currentChart.currentValue = monitorData.inCurrent;
								currentChart.lineColor = -16524603;
							}
							else {
								currentChart.currentValue = monitorData.outCurrent;
								currentChart.lineColor = -1412586;
							}
							// history is a 60-slot ring filled backwards: the value goes in at
							// historyIndex, which then steps down and wraps from 0 to 59.
							currentChart.history[currentChart.historyIndex] = currentChart.currentValue;
							if (currentChart.historyIndex > 0)
								currentChart.historyIndex--;
								else
								currentChart.historyIndex = 59;
								// Rounds to three decimals: 1.23456 gives Math.round(1234.56) =
								// 1235, then 1.235.
								currentChart.label =  String.valueOf(Math.round(currentChart.currentValue * 1000) / 1000.0F);
								if (monitorData.inCurrent > monitorData.outCurrent)
								currentChart.label = "Current_IN " + currentChart.label + "A";
								else
								currentChart.label = "Current_OUT " + currentChart.label + "A";
								// The scale follows the largest of the 60 stored samples; starting
								// from 0 means negative samples never raise it.
								currentChart.maxValue = 0.0F;
							for(currentChart.scanIndex = 0; currentChart.scanIndex < 60; ++currentChart.scanIndex) {
									if (currentChart.history[currentChart.scanIndex] > currentChart.maxValue) {
									currentChart.maxValue = currentChart.history[currentChart.scanIndex];
								}
							}
							currentChart.scaleMax = currentChart.maxValue;
								// The first band whose top exceeds the peak sets four tick marks
								// and unitHeight as chart height per unit. A peak of 12.5 picks 5,
								// 10, 15, 20 and chartHeight / 20. At 320 or above no branch
								// matches and the previous marks and unitHeight stay.
								if (currentChart.maxValue < 8.0F) {
									currentChart.scaleMarks[0] = 2;
									currentChart.scaleMarks[1] = 4;
									currentChart.scaleMarks[2] = 6;
									currentChart.scaleMarks[3] = 8;
									currentChart.unitHeight = currentChart.chartHeight / 8;
								} else if (currentChart.maxValue < 20.0F) {
									currentChart.scaleMarks[0] = 5;
									currentChart.scaleMarks[1] = 10;
									currentChart.scaleMarks[2] = 15;
									currentChart.scaleMarks[3] = 20;
									currentChart.unitHeight = currentChart.chartHeight / 20;
								} else if (currentChart.maxValue < 40.0F) {
									currentChart.scaleMarks[0] = 10;
									currentChart.scaleMarks[1] = 20;
									currentChart.scaleMarks[2] = 30;
									currentChart.scaleMarks[3] = 40;
									currentChart.unitHeight = currentChart.chartHeight / 40;
								} else if (currentChart.maxValue < 80.0F) {
									currentChart.scaleMarks[0] = 20;
									currentChart.scaleMarks[1] = 40;
									currentChart.scaleMarks[2] = 60;
									currentChart.scaleMarks[3] = 80;
									currentChart.unitHeight = currentChart.chartHeight / 80;
								}else if (currentChart.maxValue < 160.0F) {
									currentChart.scaleMarks[0] = 40;
									currentChart.scaleMarks[1] = 80;
									currentChart.scaleMarks[2] = 120;
									currentChart.scaleMarks[3] = 160;
									currentChart.unitHeight = currentChart.chartHeight / 160;
								} else if (currentChart.maxValue < 320.0F) {
									currentChart.scaleMarks[0] = 80;
									currentChart.scaleMarks[1] = 160;
									currentChart.scaleMarks[2] = 240;
									currentChart.scaleMarks[3] = 320;
									currentChart.unitHeight = currentChart.chartHeight / 320;
								}
							currentChart.invalidate();
							// setChecked is called only when the widget differs from the device
							// bit; since it is not a press, the listeners' isPressed check keeps
							// it from queuing a command.
							if(false == switchUpdating)
							{
								lastSwitch = monitorView.findViewById(R.id.switchOut);
								if((monitorData.switchState & 0x01)== 1){
									outSwitchOn = true;
									if(false == lastSwitch.isChecked())
										lastSwitch.setChecked(outSwitchOn);
								}
								else{
									outSwitchOn = false;
									if(true == lastSwitch.isChecked())
										lastSwitch.setChecked(outSwitchOn);
								}
								lastSwitch = monitorView.findViewById(R.id.switchIn);
								if((monitorData.switchState & 0x02)== 2){
									inSwitchOn = true;
									if(false == lastSwitch.isChecked())
										lastSwitch.setChecked(inSwitchOn);
								}
								else{
									inSwitchOn = false;
									if(true == lastSwitch.isChecked())
										lastSwitch.setChecked(inSwitchOn);
								}
							}
							else
								switchUpdating = false;
                            // Total voltage shown with three decimals and a V suffix, e.g. 13.2
                            // becomes 13.200V.
                            TpS = decimalFormat.format(monitorData.totalVoltage);
							TpS =  TpS + "V";
                            TextView T_V_View = monitorView.findViewById(R.id.Totalvoltage);
							T_V_View.setText(TpS);
							T_V_View = monitorView.findViewById(R.id.Total_Current);
							// Power uses the larger current times total voltage: 2.5 A at 13.2 V
							// gives 33.000W.
							float fourP = monitorData.outCurrent;
							if(monitorData.inCurrent >fourP)
								fourP = monitorData.inCurrent;
                            TpS = decimalFormat.format(fourP);
                            TpS = TpS + "A";
							T_V_View.setText(TpS);
							T_V_View = monitorView.findViewById(R.id.Total_Power);
							fourP = fourP * monitorData.totalVoltage;
                            TpS = decimalFormat.format(fourP);
                            TpS = TpS + "W";
							T_V_View.setText(TpS);
							// Temperatures are rounded to one decimal: 25.46 gives
							// Math.round(254.6) = 255, then 25.5.
							TpS = "T1：" + String.valueOf(Math.round(monitorData.temperature1 * 10) / 10.0F);
							TpS = TpS + "℃";
							T_V_View = monitorView.findViewById(R.id.t1);
							T_V_View.setText(TpS);
							TpS = "T2：" + String.valueOf(Math.round(monitorData.temperature2 * 10) / 10.0F);
							TpS = TpS + "℃";
							T_V_View = monitorView.findViewById(R.id.t2);
							T_V_View.setText(TpS);
							TpS = "IN：" + decimalFormat.format(monitorData.inAh);
							TpS = TpS + "AH";
							T_V_View = monitorView.findViewById(R.id.t3);
							T_V_View.setText(TpS);
							// Readings below 0.001 Ah, negatives included, are stored back as 0
							// and shown as 0.000.
							if(monitorData.outAh < 0.001F)
								monitorData.outAh = 0.0F;
							TpS = "OUT：" + decimalFormat.format(monitorData.outAh);
							TpS = TpS + "AH";
							T_V_View = monitorView.findViewById(R.id.t4);
							T_V_View.setText(TpS);
							TpS = "Cycle:" + String.valueOf(monitorData.cycleCount);
							TpS = TpS + "次";
							T_V_View = monitorView.findViewById(R.id.Out_cycle);
							T_V_View.setText(TpS);
							TpS = "Meter:" + monitorData.meterPercent + "%";
							T_V_View = monitorView.findViewById(R.id.Electricity);
							T_V_View.setText(TpS);
							String satP = "";
							// With no alarm bit, running time is shown: 90061 s gives 1 day (rest
							// 3661), 1 hour (rest 61), 1 minute. With alarm bits set, only the
							// lowest set bit is reported, checked from 0x01 upward.
							if (monitorData.alarmFlags == 0) {
								int i = monitorData.runningSeconds;
								int iTotalTime = i / 86400;
								int j = i % 86400;
								i = j / 3600;
								j %= 3600;
								int iTotalTime3 = j / 60;
								satP = "Running：" + iTotalTime +"days " + i+"hour " + iTotalTime3 + "minute";
							} else if ((monitorData.alarmFlags & 0x01)>0) {//总电压过充警告
								satP = "Total voltage overcharge warning";
							} else if ((monitorData.alarmFlags & 0x02)>0) {//单体过压保护
								satP = "Cell voltage overcharge warning";
							} else if ((monitorData.alarmFlags &0x04)>0) {//充电电流超限保护
								satP = "Charge current warning";
							} else if ((monitorData.alarmFlags &  0x08)>0) {//放电电流超限
								satP = "Discharge current warning";
							} else if ((monitorData.alarmFlags & 0x10)>0) {//总电压过放保护
								satP = "Total voltage overdischarge warning";
							} else if ((monitorData.alarmFlags & 0x20)>0) {//单体电压过放保护
								satP = "Cell voltage over-discharge warning";
							} else if ((monitorData.alarmFlags &0x40)>0) {//过温保护
								satP = "High temperature protection warning";
							} else if ((monitorData.alarmFlags &0x80)>0) {
								satP = "Short circuit protection warning";
							}
							T_V_View = monitorView.findViewById(R.id.SystemTime);
							T_V_View.setText(satP);
						}
					}
					else if (frameType == 3) {
							// The checksum covers bytes 0 to 103 and is compared with the
							// big-endian short at 104 and 105.
							short FrameCRC = (short) configData.crc16(104,receiveBuffer);
							// the frame carries the checksum rotated left by 3 bits
							short CRC = (short)((FrameCRC <<3)&0xfff8);
							// Example: 0x8001 shifts to 0x0008 and its top three bits move to the
							// bottom as 4, giving 0x000C; the sign-extending shift does no harm,
							// as & 7 keeps three bits.
							FrameCRC = (short)((short)(FrameCRC & -8192) >> 13 & 7);
							FrameCRC = (short)(CRC | FrameCRC);
							ByteBuffer MessageBuffer = ByteBuffer.wrap(receiveBuffer);
							MessageBuffer.position(104);
							short receivedCrc = MessageBuffer.getShort();
							boolean rt = false;
							if (FrameCRC == receivedCrc)
								rt = true;
							if (rt) {
								// Layout: header 1, password 2 to 5, offsets 6 and 7, limits 8 to
								// 11, zero points 12 and 13, count 14, type 15, shorts 16 to 19,
								// then 21 floats at 20 to 103. configData.password takes the
								// device's value here, and the password dialog later compares with
								// it; the command arrays keep the bytes from applyPassword.
								MessageBuffer.position(1);
								configData.headerByte = MessageBuffer.get();
								configData.password = MessageBuffer.getInt();
								configData.dischargeCurrentOffset = MessageBuffer.get();
								configData.chargeCurrentOffset = MessageBuffer.get();
								configData.chargeCurrentLimit = MessageBuffer.getShort();
								configData.dischargeCurrentLimit = MessageBuffer.getShort();
								configData.inCurrentZero = MessageBuffer.get();
								configData.outCurrentZero = MessageBuffer.get();
								configData.batteryCount = MessageBuffer.get();
								configData.batteryType = MessageBuffer.get();
								configData.reservedShort = MessageBuffer.getShort();
								configData.extraShort = MessageBuffer.getShort();
								configData.batteryCapacity = MessageBuffer.getFloat();
								configData.balanceStartVoltage = MessageBuffer.getFloat();
								configData.reservedFloat = MessageBuffer.getFloat();
								configData.outReferenceVoltage = MessageBuffer.getFloat();
								configData.inReferenceVoltage = MessageBuffer.getFloat();
								configData.totalOverDischargeVoltage = MessageBuffer.getFloat();
								configData.totalOverchargeVoltage = MessageBuffer.getFloat();
								configData.cellOverDischargeVoltage = MessageBuffer.getFloat();
								configData.cellOverchargeVoltage = MessageBuffer.getFloat();
								configData.mosTemperatureLimit = MessageBuffer.getFloat();
								configData.circuitTemperatureLimit = MessageBuffer.getFloat();
								configData.temperatureAdjustment = MessageBuffer.getFloat();
								configData.battery1Adjustment = MessageBuffer.getFloat();
								configData.battery2Adjustment = MessageBuffer.getFloat();
								configData.battery3Adjustment = MessageBuffer.getFloat();
								configData.battery4Adjustment = MessageBuffer.getFloat();
								configData.balanceDifferential = MessageBuffer.getFloat();
								configData.totalOverchargeReleaseVoltage = MessageBuffer.getFloat();
								configData.cellOverchargeReleaseVoltage = MessageBuffer.getFloat();
								configData.totalOverDischargeReleaseVoltage = MessageBuffer.getFloat();
								configData.cellOverDischargeReleaseVoltage = MessageBuffer.getFloat();
							}
						// Every field filled here is parsed back by the Save handler into the same
						// configData member, so the two lists must change together.
						if (rt) {
							EditText tmpET;
							tmpET = settingView.findViewById(R.id.Cell_voltage_discharge);
							TpS =  String.valueOf(configData.cellOverDischargeVoltage);
							tmpET.setText(TpS);
							tmpET = settingView.findViewById(R.id.Cell_voltage_overcharge);
							TpS =  String.valueOf(configData.cellOverchargeVoltage);
							tmpET.setText(TpS);
							//同步电流校准值
							tmpET = settingView.findViewById(R.id.Current_IN_Zero);
							// Byte values print signed, so a stored 0xC8 appears as -56; Save
							// parses -56 and casts it back to the same byte.
							TpS =  String.valueOf(configData.inCurrentZero);
							tmpET.setText(TpS);
							tmpET = settingView.findViewById(R.id.Current_OUT_Zero);
							TpS =  String.valueOf(configData.outCurrentZero);
							tmpET.setText(TpS);
							//电池节数和串数
							tmpET = settingView.findViewById(R.id.Battery_Count);
							TpS =  String.valueOf(configData.batteryCount);
							tmpET.setText(TpS);
							//电池容量同步
							tmpET = settingView.findViewById(R.id.Battery_Capacity);
							TpS =  String.valueOf(configData.batteryCapacity);
							tmpET.setText(TpS);
							//电池类型
							tmpET = settingView.findViewById(R.id.battery_Type);
							TpS =  String.valueOf(configData.batteryType);
							tmpET.setText(TpS);
							//同步单体过充保护
							tmpET = settingView.findViewById(R.id.Overcharge_Cell_voltage);
							TpS =  String.valueOf(configData.cellOverchargeReleaseVoltage);
							tmpET.setText(TpS);
							//同步放电释放电压
							tmpET = settingView.findViewById(R.id.Discharge_Release_Voltage);
							TpS =  String.valueOf(configData.totalOverDischargeReleaseVoltage);
							tmpET.setText(TpS);
							tmpET = settingView.findViewById(R.id.Discharge_Cell_Voltage);
							TpS =  String.valueOf(configData.cellOverDischargeReleaseVoltage);
							tmpET.setText(TpS);
							//同步总电压过放
							tmpET = settingView.findViewById(R.id.All_voltage_discharge);
							TpS =  String.valueOf(configData.totalOverDischargeVoltage);
							tmpET.setText(TpS);
							//同步总电压过充
							tmpET = settingView.findViewById(R.id.All_voltage_overcharge);
							TpS =  String.valueOf(configData.totalOverchargeVoltage);
							tmpET.setText(TpS);
							tmpET = settingView.findViewById(R.id.MOS_Temperature_Protect);
							TpS =  String.valueOf(configData.mosTemperatureLimit);
							tmpET.setText(TpS);
							//同步电路保护温度
							tmpET = settingView.findViewById(R.id.Circuit_Temperature_Protect);
							TpS =  String.valueOf(configData.circuitTemperatureLimit);
							tmpET.setText(TpS);
							//同步充电电流补偿
							tmpET = settingView.findViewById(R.id.Offset_Voltage_IN);
							TpS =  String.valueOf(configData.chargeCurrentOffset);
							tmpET.setText(TpS);
							//同步放电电流补偿
							tmpET = settingView.findViewById(R.id.Offset_Voltage_OUT);
							TpS =  String.valueOf(configData.dischargeCurrentOffset);
							tmpET.setText(TpS);
							//放电电流保护值
							tmpET = settingView.findViewById(R.id.Limit_current_Out);
							TpS =  String.valueOf(configData.dischargeCurrentLimit);
							tmpET.setText(TpS);
							//充电电流保护值
							tmpET = settingView.findViewById(R.id.Limit_current_In);
							TpS =  String.valueOf(configData.chargeCurrentLimit);
							tmpET.setText(TpS);
							tmpET = settingView.findViewById(R.id.Limit_Release_voltage);
							TpS =  String.valueOf(configData.totalOverchargeReleaseVoltage);
							tmpET.setText(TpS);
							tmpET = settingView.findViewById(R.id.Balanced_opening_voltage);
							TpS =  String.valueOf(configData.balanceDifferential);
							tmpET.setText(TpS);
							tmpET = settingView.findViewById(R.id.Reference_OUT_Voltage);
							TpS =  String.valueOf(configData.outReferenceVoltage);
							tmpET.setText(TpS);
							tmpET = settingView.findViewById(R.id.Reference_IN_Voltage);
							TpS =  String.valueOf(configData.inReferenceVoltage);
							tmpET.setText(TpS);
							//温度调节
							tmpET = settingView.findViewById(R.id.Temperature_Adjustment);
							TpS =  String.valueOf(configData.temperatureAdjustment);
							tmpET.setText(TpS);
							tmpET = settingView.findViewById(R.id.Battery1_Adjustment);
							TpS =  String.valueOf(configData.battery1Adjustment);
							tmpET.setText(TpS);
							tmpET = settingView.findViewById(R.id.Battery2_Adjustment);
							TpS =  String.valueOf(configData.battery2Adjustment);
							tmpET.setText(TpS);
							tmpET = settingView.findViewById(R.id.Battery3_Adjustment);
							TpS =  String.valueOf(configData.battery3Adjustment);
							tmpET.setText(TpS);
							tmpET = settingView.findViewById(R.id.Battery4_Adjustment);
							TpS =  String.valueOf(configData.battery4Adjustment);
							tmpET.setText(TpS);
							tmpET = settingView.findViewById(R.id.Balanced_Open_Voltage);
							TpS =  String.valueOf(configData.balanceStartVoltage);
							tmpET.setText(TpS);
						}
						// The checksum bytes of this frame are cleared from the buffer, so they do
						// not stay there for the next frame.
						for (int i = 0; i < 4; i++) {
							receiveBuffer[104 +i] = 0;
						}
					} else {
						// Layout: cell count at 2, bytes 1 and 3 to 7 skipped, flags int at 8 to
						// 11, two skipped floats at 12 to 19, reference at 20 to 23 and 24 cell
						// floats at 24 to 119.
						if (frameType == 2) {
							boolean result = false;
							try {
								ByteBuffer MessageBuffer = ByteBuffer.wrap(receiveBuffer);
								MessageBuffer.get();
								MessageBuffer.get();
								cellData.cellCount = MessageBuffer.get();
								MessageBuffer.get();
								MessageBuffer.get();
								MessageBuffer.get();
								MessageBuffer.getShort();
								cellData.flags = MessageBuffer.getInt();
								MessageBuffer.getFloat();
								MessageBuffer.getFloat();
								cellData.referenceVoltage = MessageBuffer.getFloat();
								for (int n = 0; n < 24; n++) {
									cellData.cellVoltages[n] = MessageBuffer.getFloat();
								}
								cellData.computeStatistics();
								result = true;
							} catch (Exception e) {
								// an unreadable frame is skipped
							}
							Drawable highestCellBackground = getDrawable(R.drawable.f);
							Drawable normalBackground = getDrawable(R.drawable.e);
							Drawable balanceOnBackground = getDrawable(R.drawable.m);
							Drawable lowestCellBackground = getDrawable(R.drawable.n);
							// batteryList is only set when the voltage tab is selected, which must
							// happen before currentTab can equal BATTERY_TAB. getChildAt only sees
							// children currently laid out, so null rows are skipped.
							if (BATTERY_TAB == currentTab && true == result && batteryList.getChildCount() > 0) {
								// lowest and highest cell are only marked for more than four cells
								boolean isMin = 4 < cellData.cellCount;
								boolean isMax = isMin;
								// Caps the loop at 24 entries: a cellCount of 30 draws 24 cells,
								// and a negative count draws none.
								int shownCells = Math.min(cellData.cellCount, cellData.cellVoltages.length);
								for (int i =0; i < shownCells; i++) {
									View view = batteryList.getChildAt(i);
									if (view != null) {
										TextView BAtv = view.findViewById(R.id.batteryid);
										// Only the first cell equal to the minimum is marked
										// lowest and the first equal to the maximum highest; min
										// is tested first, so with all cells equal cell 1 is
										// marked lowest and cell 2 highest.
										if (cellData.cellVoltages[i] == cellData.minVoltage && isMin) {
											BAtv.setBackground(lowestCellBackground);
											isMin = false;
										} else if (cellData.cellVoltages[i] == cellData.maxVoltage && isMax) {
											BAtv.setBackground(highestCellBackground);
											isMax = false;
										} else {
											BAtv.setBackground(normalBackground);
										}
										BAtv = view.findViewById(R.id.batteryVoltage);
										TpS = decimalFormat.format(cellData.cellVoltages[i]) + "v";
										BAtv.setText(TpS);
									}
								}
								TextView MaxTv = (TextView) batteryView.findViewById(R.id.MaxV);
								TpS = "Maximum：" + decimalFormat.format(cellData.maxVoltage) + "v";
								MaxTv.setText(TpS);
								MaxTv = (TextView) batteryView.findViewById(R.id.MiniV);
								TpS = "Minimum：" + decimalFormat.format(cellData.minVoltage) + "v";
								MaxTv.setText(TpS);
								MaxTv = (TextView) batteryView.findViewById(R.id.Differential);
								// Differential is max minus min, e.g. 3.412 - 3.398 shows as
								// 0.014v.
								float fourP = cellData.maxVoltage - cellData.minVoltage;
								TpS = "Differential：" + decimalFormat.format(fourP) + "v";
								MaxTv.setText(TpS);
								MaxTv = (TextView) batteryView.findViewById(R.id.averageV);
								TpS = "Average：" + decimalFormat.format(cellData.averageVoltage) + "v";
								MaxTv.setText(TpS);
								MaxTv = (TextView) batteryView.findViewById(R.id.OutAH);
								TpS = "Total：" + decimalFormat.format(cellData.sumVoltage) + "V";
								MaxTv.setText(TpS);
								MaxTv = (TextView) batteryView.findViewById(R.id.InAH);
								TpS = "Equal：" + decimalFormat.format(cellData.referenceVoltage) + "V";
								MaxTv.setText(TpS);
								// Uses the low 24 bits of flags, bit n for cell n+1: flags
								// 0x000005 shows cells 1 and 3 as ON. The bit is chosen by the
								// view's adapter position, not the loop index.
								if (null != balancedList && batteryList.getChildCount() > 1) {
									int tempData = cellData.flags & 0x00ffffff;
									for (int id = 0; id < cellData.cellCount; id++) {

										View view = balancedList.getChildAt(id);
										if (view != null) {
											int position=balancedList.getChildAdapterPosition(view);
											TextView BAtv = view.findViewById(R.id.balancedid);
											if (((1<<position) & tempData) > 0) {
												TpS =String.valueOf(position+1);
												TpS = TpS + "ON";
												BAtv.setText(TpS);
												BAtv.setBackground(balanceOnBackground);
											} else {
												TpS =String.valueOf(position+1);
												TpS = TpS + "OFF";
												BAtv.setText(TpS);
												BAtv.setBackground(normalBackground);
											}
										}
									}
								}
							}
						} else {
							// The first four bytes form a big-endian int: bytes 01 02 03 04 give
							// 0x01020304.
							int cc = (receiveBuffer[0] & 0x00ff)<<8|(receiveBuffer[1] & 0x00ff);
							cc = (cc<<8)|(receiveBuffer[2] & 0x00ff);
							cc = (cc<<8)|(receiveBuffer[3] & 0x00ff);
							// frameState keeps a bit history of recent status codes, newest in bit
							// 0: each status frame shifts it left with a 0 in bit 0, and the code
							// below sets bit 0.
							frameState = (byte)(frameState << 1);
							frameState = (byte)(frameState & 0xfe);
							// This code takes newPassword, the value last sent by the
							// password-change command, as the local password and stores it.
							if (cc == 898989898) {
								applyPassword(newPassword);
								passwordStore.savePassword(newPassword);
								toastHelper.showToast("Password reset complete.");
								break;
							} else if (cc == 555555555) {
								frameState = (byte)(frameState | 0x01);
								if (frameState != 0x7f)
									break;
								// The dialog is built once and reused; builders made on later
								// passes are discarded.
								AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
								alertDialogBuilder.setView(inputPasswordView);
								if (null == passwordDialog)
									passwordDialog = alertDialogBuilder.create();
								passwordDialog.show();
							} else {
								// The remaining codes only show toasts and break before frameState
								// is reset, so an unknown code stays in the history as a 0 bit.
								if (cc == 358560771) {
									toastHelper.showToast("Configuration file modified successfully.");
								}
								else if (cc == 565654321) {
									toastHelper.showToast("Configuration file saved successfully.");
								} else if (cc == 12345678) {
									toastHelper.showToast("Factory reset was successful.");
								}
								break;
							}
						}
						frameState = 0;
					}
					break;
				case 6:
                    sendPendingCommand();
					break;
				default:
					break;
				}
			}
		};
        // until a device is chosen, commands go to a callback with no link, which drops them
        gattCallback = new BleGattCallback(messageHandler);
        Context applicationContext = getApplicationContext();
        passwordStore = new PasswordStore(applicationContext);
        // Read from the private config preferences; until a value is stored there the literal
        // default is used.
        localPassword = applicationContext.getSharedPreferences("config", MODE_PRIVATE).getInt("LocalPassword", 12345678);
        configData = new ProtocolParser(messageHandler,localPassword);
        // Must follow the ProtocolParser creation, since applyPassword writes configData.password
        // as well as the command arrays.
        applyPassword(localPassword);
        // On each button press the dialog asks for missing location permissions, shows the enable
        // prompt if Bluetooth is off, restarts the scan and waits for a device to be picked from
        // the list.
        if (null == deviceAddress) {
			final View searchView = LayoutInflater.from(getApplication()).inflate(R.layout.blue_search, null);
            searchButton = (Button) searchView.findViewById(R.id.buttonsearch);
            searchButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
						searchButton.setText("looking for bluetooth.....");
                        // checkSelfPermission returns 0 when granted and -1 when denied, so any
                        // non-zero sum means at least one permission is missing.
                        int missPermissionCount = checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") + checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION");
                        if (missPermissionCount != 0)
                        {
                            String[] permission = {"android.permission.ACCESS_FINE_LOCATION",
                                    "android.permission.ACCESS_COARSE_LOCATION"
                                    };
                            // Request code 1 matches onRequestPermissionsResult; the scan below
                            // starts without waiting for the answer.
                            requestPermissions(permission, 1);
                        }
                        deviceListView = searchView.findViewById(R.id.showBluetoothInfo);              //获取布局中的ListView
                        deviceListAdapter = new DeviceListAdapter(MainActivity.this);
                        deviceListView.setAdapter(deviceListAdapter);                                   //为ListView添加适配器
                        deviceName = "";
						leAdapter = BluetoothAdapter.getDefaultAdapter();
						if (leAdapter == null || !leAdapter.isEnabled())
						{
							Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
							startActivityForResult(enableBtIntent, 1);
						}
						if (leAdapter != null) {
							leScanner = leAdapter.getBluetoothLeScanner();
							// the scanner is null while Bluetooth is switched off
							if (leScanner != null) {
								// Stopping first lets a repeated press restart the scan with the
								// same callback instead of registering it twice.
								leScanner.stopScan(scanCallback);
								leScanner.startScan(scanCallback);
							}
						}
                        deviceListView.setOnItemClickListener(
                            new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    // On selection the scan stops, a new callback replaces the one
                                    // built in onCreate, and connectGatt is called with
                                    // autoConnect true. The counters are zeroed and running set
                                    // before the PollingTask thread starts. A what-5 message shows
                                    // the connecting text.
                                    deviceAddress = deviceListAdapter.devices.get(position).address;
									leScanner.stopScan(scanCallback);
									bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
									remoteDevice = bluetoothAdapter.getRemoteDevice(deviceAddress);
									gattCallback = new BleGattCallback(messageHandler);
									gattCallback.gatt = remoteDevice.connectGatt(MainActivity.this,true,gattCallback);
									gattCallback.tickCount = 0;
									gattCallback.cycleCount = 0;
									gattCallback.running = true;
									new Thread(new PollingTask(gattCallback)).start();
									Message message = Message.obtain();
									message.what = 5;
									message.obj ="connecting" +deviceAddress;
									messageHandler.sendMessage(message);
									searchDialog.dismiss();
                                }
                            }
                        );
                    }
            	}
			);
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
			alertDialogBuilder.setView(searchView);
			searchDialog = alertDialogBuilder.create();
			searchDialog.show();
        }
        // This view serves the dialog shown after seven repeated status codes; its button sets the
        // local password without sending anything to the device.
        inputPasswordView = LayoutInflater.from(getApplication()).inflate(R.layout.inputpw, null);
        changePasswordButton = (Button) inputPasswordView.findViewById(R.id.changepassword);
        changePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText editText = inputPasswordView.findViewById(R.id.chpw);
                String passwordText = editText.getText().toString();
                // Entries of four or more characters that parse as an int become the local
                // password; shorter or non-numeric ones change nothing, and the dialog hides
                // either way.
                if (passwordText.length() > 3) {
                    try {
                        int password = Integer.parseInt(passwordText);
                        applyPassword(password);
                        passwordStore.savePassword(password);
                        toastHelper.showToast("Password set successfully");
                        // Resets the status-code history, so another seven repeated codes are
                        // needed before the dialog opens again.
                        frameState = 0;
                    } catch (NumberFormatException e) {
                        // a password that is no int is ignored, as a short one is
                    }
                }
                if (passwordDialog.isShowing()) {
                    passwordDialog.hide();
                }
            }
        });
	}



	public int localPassword;

	/**
	 * All frame, status and tick messages pass through this handler, which runs on the main
	 * thread.
	 */
	public Handler messageHandler;
	public View monitorView;
	public View settingView;
	public TextView systemTimeView;
	public ToastHelper toastHelper;

    public BluetoothDevice remoteDevice;
    public BluetoothAdapter bluetoothAdapter;
    public String deviceAddress;
    public BleGattCallback gattCallback;
    public BluetoothLeScanner leScanner;
    public DeviceScanCallback scanCallback = new DeviceScanCallback(this);
    public BluetoothAdapter leAdapter;
    public Button searchButton;
    public DeviceListAdapter deviceListAdapter;
    public ListView deviceListView;
    public String deviceName;
    public AlertDialog searchDialog;
    public PasswordStore passwordStore;
    public Switch lastSwitch;
    /**
     * Set when a password-change command is sent; adopted only when the device answers with the
     * matching status code.
     */
    public int newPassword;
	public View passwordView;
	public Button savePasswordButton;
    public AlertDialog passwordDialog;
    public View inputPasswordView;
    public Button changePasswordButton;
	public RecyclerView batteryList;
	public RecyclerView balancedList;
	public BatteryListAdapter batteryAdapter;
	public BatteryFragment voltageFragment;
	public BalanceAdapter balancedAdapter;
	public View batteryView;
	public SettingFragment settingFragment;
	/**
	 * 0 monitor, 1 voltage, 2 settings, 100 while no tab is selected; it starts at 0, matching the
	 * first tab.
	 */
	public int currentTab;
	public final static int MONITOR_TAB = 0;
	public final static int BATTERY_TAB = 1;
	/**
	 * 0 means nothing queued; 1 and 2 turn IN on and off, 3 and 4 turn OUT on and off, 5 and 6
	 * send inAhCommand and outAhCommand.
	 */
	public int pendingCommand;
	public ProtocolParser configData;
	public ArrayList<Fragment> fragments = new ArrayList<>();
	public TabLayout tabLayout;
    public MonitorFragment monitorFragment;
	public TextView monitorTimeView;
	public ViewPager viewPager;
	/**
	 * Bit history of recent status frames, read as a whole against 0x7f.
	 */
	public byte frameState;

	public drawView currentChart;


	public boolean skipNextRefresh = true;


	/**
	 * Keeps the monitor view and chart that the frame handler writes into without null checks, so
	 * this must run before the first monitor frame is drawn. It also wires the two switches and
	 * three tappable readouts.
	 */
	public void SetView_MonitorFragment(View view){
		monitorView = view;
		currentChart = (drawView)view.findViewById(R.id.drainfo);
		Switch tempS =(Switch)monitorView.findViewById(R.id.switchOut);
		tempS.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Only touches by the user queue a command; setChecked calls from the frame
				// handler leave isPressed false and return here.
				if(!buttonView.isPressed())
					return;
				gattCallback.tickCount = 0;
				// With skipNextRefresh set, the next tick sends nothing and the queued command
				// goes out on the tick after.
				skipNextRefresh = true;
				switchUpdating = true;
				// Toggles from the stored bit rather than isChecked, so the command flips the
				// device's last known state: bit 0 clear queues 3, set queues 4.
				if ((monitorData.switchState & 1) == 0) {
					monitorData.switchState = (byte)(monitorData.switchState | 1);
					outSwitchOn = true;
					pendingCommand = 3;
				} else {
					outSwitchOn = false;
					monitorData.switchState = (byte)(monitorData.switchState & 0xfe);
					pendingCommand = 4;
				}
			}
		});
		tempS =(Switch)monitorView.findViewById(R.id.switchIn);
		tempS.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(!buttonView.isPressed())
					return;
				gattCallback.tickCount = 0;
				skipNextRefresh = true;
				switchUpdating = true;
				// Bit 1 clear queues 1 (IN on), set queues 2 (IN off).
				if ((monitorData.switchState & 2) == 0) {
					monitorData.switchState = (byte)(monitorData.switchState | 2);
					inSwitchOn = true;
					pendingCommand = 1;

				} else {
					monitorData.switchState = (byte)(monitorData.switchState & 0xfd);
					inSwitchOn = false;
					pendingCommand = 2;
				}
			}
		});

		// Taps on t3 and t4 queue inAhCommand and outAhCommand for the next tick without skipping
		// one; a tap on Out_cycle sends outCycleCommand at once, bypassing the queue.
		TextView T_V_View = monitorView.findViewById(R.id.t3);
		T_V_View.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				pendingCommand = 5;
			}
		});
		T_V_View = monitorView.findViewById(R.id.t4);
		T_V_View.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				pendingCommand = 6;
			}
		});
		T_V_View = monitorView.findViewById(R.id.Out_cycle);
		T_V_View.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				gattCallback.sendData(outCycleCommand);
			}
		});
	}

	public void SetView_BatteryFragment(View view) {
		batteryView = view;
	}

	/**
	 * Keeps the settings view that type-3 frames fill, then wires Read, the password dialog and
	 * Save.
	 */
	public void SetView_SettingFragment(View view) {
		settingView = view;
		Button tempButton = (Button) view.findViewById(R.id.ReadSeting);
		tempButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The reply arrives as a type-3 frame, which fills the edit fields after its
				// checksum matches.
				gattCallback.sendData(readSettingsCommand);
			}
		});
		tempButton = (Button) view.findViewById(R.id.SetPossWord);
        tempButton.setOnClickListener(new View.OnClickListener() {
        	@Override
			public void onClick(View view) {
				// A fresh view and dialog are built on every press of the password button.
				passwordView = LayoutInflater.from(getApplication()).inflate(R.layout.password, null);
				savePasswordButton = (Button) passwordView.findViewById(R.id.savepassword);
				savePasswordButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Empty current field leaves originPassword 0; an empty new or confirm
						// field leaves 0 and 1, which never match. Current, new and confirm all
						// equal only stores the value locally. Current equal to
						// configData.password with new equal to confirm sends a change command. A
						// current value equal to the fixed literal sends the factory command
						// instead.
						String password = "";
						int originPassword = 0;
						EditText editText = passwordView.findViewById(R.id.Nowpassword);
						password = editText.getText().toString();
						int confirmedPassword = 1;
						int newPasswordtemp = 0;
						try {
							if(password.length()>0)
								originPassword = Integer.parseInt(password);
							editText = passwordView.findViewById(R.id.newpassword) ;
							password = editText.getText().toString();
							editText = passwordView.findViewById(R.id.new2password) ;
							String password2 = editText.getText().toString();
							if(password.length()>0 && password2.length()>0) {
								newPasswordtemp = Integer.parseInt(password);
								confirmedPassword = Integer.parseInt(password2);
							}
						} catch (NumberFormatException e) {
							toastHelper.showToast("operation failed");
							return;
						}
						if(confirmedPassword == newPasswordtemp &&(originPassword ==newPasswordtemp))
						{
							applyPassword(newPasswordtemp);
							passwordStore.savePassword(newPasswordtemp);
							toastHelper.showToast("Password updated successfully");
						}
						else if(originPassword == configData.password && confirmedPassword == newPasswordtemp) {
							// New password goes in big-endian at 6 to 9: 1000 (0x000003E8) gives
							// 00 00 03 E8.
							passwordChangeCommand[6] = (byte) ((newPasswordtemp >>> 24) & 0x00ff);
							passwordChangeCommand[7] = (byte) ((newPasswordtemp >>> 16) & 0x00ff);
							passwordChangeCommand[8] = (byte) ((newPasswordtemp >>> 8) & 0x00ff);
							passwordChangeCommand[9] = (byte) (newPasswordtemp & 0x00ff);
							// Table-driven 16-bit checksum over bytes 0 to 9, starting at 16. Each
							// step indexes the table with the low byte of register >> 7 xor the
							// data byte, shifts the register left 8 and xors in the entry. The
							// result is masked to 16 bits, doubled and stored low byte first:
							// 0x9000 doubles to 0x12000, giving 0x00 and 0x20.
							Crc16Table crc16Table = new Crc16Table();
							byte temp;
							int ModRegister = 16;
							for (int i = 0; i < 10; i++) {
								temp = passwordChangeCommand[i];
								int index = (ModRegister >> 7) ^ temp;
								index = index & 0x000000ff;
								int crc16k = crc16Table.crcTable[index];
								ModRegister = ModRegister << 8;
								ModRegister = ModRegister ^ crc16k;
							}
							ModRegister = ModRegister & 0x0000ffff;
							ModRegister = ModRegister*2;
							passwordChangeCommand[10] = (byte) (ModRegister & 0x00ff);
							passwordChangeCommand[11] = (byte) ((ModRegister >> 8) & 0x00ff);
							gattCallback.sendData(passwordChangeCommand);
							// The local password is not changed yet; it changes only when the
							// device answers with the matching status code.
							newPassword = newPasswordtemp;
						}
						else if(originPassword ==39318325) {
							// confirmedPassword goes big-endian into bytes 2 to 5; if the new or
							// confirm field was empty this is 1.
							factorySettingCommand[2] = (byte) ((confirmedPassword >>> 24) & 0x00ff);
							factorySettingCommand[3] = (byte) ((confirmedPassword >>> 16) & 0x00ff);
							factorySettingCommand[4] = (byte) ((confirmedPassword >>> 8) & 0x00ff);
							factorySettingCommand[5] = (byte) (confirmedPassword & 0x00ff);
							gattCallback.sendData(factorySettingCommand);
							toastHelper.showToast("Factory setting succeeded");
						}
						else
							toastHelper.showToast("operation failed");
					}
				});
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
                alertDialogBuilder.setView(passwordView);
				AlertDialog passwordSaveDialog = alertDialogBuilder.create();
				passwordSaveDialog.show();
			}
		});
		tempButton = (Button) view.findViewById(R.id.SaveSeting);
		tempButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Parses every field straight into configData in order, so a parse error midway
				// leaves the earlier fields already changed. Empty fields set rt false, but
				// parsing continues.
				EditText tmpET;
				boolean rt = true;
				tmpET = settingView.findViewById(R.id.Cell_voltage_discharge);
				String TpS = "";
				try {
					TpS =  tmpET.getText().toString();
					if(TpS.length() > 0)
					{
						configData.cellOverDischargeVoltage = Float.parseFloat(TpS);
					}
					else
						rt = false;
					//同步电流校准值
					tmpET = settingView.findViewById(R.id.Current_IN_Zero);
					TpS =  tmpET.getText().toString();
					if(TpS.length() > 0)
					{
						// The cast keeps the low 8 bits without error: 200 becomes -56 and 300
						// becomes 44.
						configData.inCurrentZero =(byte) Integer.parseInt(TpS);
					}
					else
						rt = false;
					tmpET = settingView.findViewById(R.id.Current_OUT_Zero);
					TpS =  tmpET.getText().toString();
					if(TpS.length() > 0)
					{
						configData.outCurrentZero =(byte) Integer.parseInt(TpS);
					}
					else
						rt = false;
					//电池节数和串数
					tmpET = settingView.findViewById(R.id.Battery_Count);
					TpS =  tmpET.getText().toString();
					if(TpS.length() > 0)
					{
						configData.batteryCount =(byte) Integer.parseInt(TpS);
					}
					else
						rt = false;
					//电池类型
					tmpET = settingView.findViewById(R.id.battery_Type);
					TpS =  tmpET.getText().toString();
					if(TpS.length() > 0)
					{
						configData.batteryType =(byte) Integer.parseInt(TpS);
					}
					else
						rt = false;
					//电池容量同步
					tmpET = settingView.findViewById(R.id.Battery_Capacity);
					TpS =  tmpET.getText().toString();
					if(TpS.length() > 0)
					{
						configData.batteryCapacity = Float.parseFloat(TpS);
					}
					else
						rt = false;
					//同步单体过充保护
					tmpET = settingView.findViewById(R.id.Overcharge_Cell_voltage);
					TpS =  tmpET.getText().toString();
					if(TpS.length() > 0)
					{
						configData.cellOverchargeReleaseVoltage = Float.parseFloat(TpS);
					}
					else
						rt = false;
					//同步放电释放电压
					tmpET = settingView.findViewById(R.id.Discharge_Release_Voltage);
					TpS =  tmpET.getText().toString();
					if(TpS.length() > 0)
					{
						configData.totalOverDischargeReleaseVoltage = Float.parseFloat(TpS);
					}
					else
						rt = false;
					tmpET = settingView.findViewById(R.id.Discharge_Cell_Voltage);
					TpS =  tmpET.getText().toString();
					if(TpS.length() > 0)
					{
						configData.cellOverDischargeReleaseVoltage = Float.parseFloat(TpS);
					}
					else
						rt = false;
					tmpET = settingView.findViewById(R.id.Cell_voltage_overcharge);
					TpS =  tmpET.getText().toString();
					if(TpS.length() > 0)
					{
						configData.cellOverchargeVoltage = Float.parseFloat(TpS);
					}
					else
						rt = false;
					//同步总电压过放
					tmpET = settingView.findViewById(R.id.All_voltage_discharge);
					TpS =  tmpET.getText().toString();
					if(TpS.length() > 0)
					{
						configData.totalOverDischargeVoltage = Float.parseFloat(TpS);
					}
					else
						rt = false;
					//同步总电压过充
					tmpET = settingView.findViewById(R.id.All_voltage_overcharge);
					TpS =  tmpET.getText().toString();
					if(TpS.length() > 0)
					{
						configData.totalOverchargeVoltage = Float.parseFloat(TpS);
					}
					else
						rt = false;
					tmpET = settingView.findViewById(R.id.MOS_Temperature_Protect);
					TpS =  tmpET.getText().toString();
					if(TpS.length() > 0)
					{
						configData.mosTemperatureLimit = Float.parseFloat(TpS);
					}
					else
						rt = false;
					//同步电路保护温度
					tmpET = settingView.findViewById(R.id.Circuit_Temperature_Protect);
					TpS =  tmpET.getText().toString();
					if(TpS.length() > 0)
					{
						configData.circuitTemperatureLimit = Float.parseFloat(TpS);
					}
					else
						rt = false;
					//同步充电电流补偿
					tmpET = settingView.findViewById(R.id.Offset_Voltage_IN);
					TpS =  tmpET.getText().toString();
					if(TpS.length() > 0)
					{
						configData.chargeCurrentOffset =(byte) Integer.parseInt(TpS);
					}
					else
						rt = false;
					//同步放电电流补偿
					tmpET = settingView.findViewById(R.id.Offset_Voltage_OUT);
					TpS =  tmpET.getText().toString();
					if(TpS.length() > 0)
					{
						configData.dischargeCurrentOffset =(byte) Integer.parseInt(TpS);
					}
					else
						rt = false;
					//放电电流保护值
					tmpET = settingView.findViewById(R.id.Limit_current_Out);
					TpS =  tmpET.getText().toString();
					if(TpS.length() > 0)
					{
						// Short.parseShort throws for values outside -32768 to 32767, which the
						// catch below reports.
						configData.dischargeCurrentLimit = Short.parseShort(TpS);
					}
					else
						rt = false;
					//充电电流保护值
					tmpET = settingView.findViewById(R.id.Limit_current_In);
					TpS =  tmpET.getText().toString();
					if(TpS.length() > 0)
					{
						configData.chargeCurrentLimit = Short.parseShort(TpS);
					}
					else
						rt = false;
					tmpET = settingView.findViewById(R.id.Limit_Release_voltage);
					TpS =  tmpET.getText().toString();
					if(TpS.length() > 0)
					{
						configData.totalOverchargeReleaseVoltage = Float.parseFloat(TpS);
					}
					else
						rt = false;
					tmpET = settingView.findViewById(R.id.Balanced_opening_voltage);
					TpS =  tmpET.getText().toString();
					if(TpS.length() > 0)
					{
						configData.balanceDifferential = Float.parseFloat(TpS);
					}
					else
						rt = false;
					tmpET = settingView.findViewById(R.id.Reference_OUT_Voltage);
					TpS =  tmpET.getText().toString();
					if(TpS.length() > 0)
					{
						configData.outReferenceVoltage = Float.parseFloat(TpS);
					}
					else
						rt = false;
					tmpET = settingView.findViewById(R.id.Reference_IN_Voltage);
					TpS =  tmpET.getText().toString();
					if(TpS.length() > 0)
					{
						configData.inReferenceVoltage = Float.parseFloat(TpS);
					}
					else
						rt = false;
					//温度调节
					tmpET = settingView.findViewById(R.id.Temperature_Adjustment);
					TpS =  tmpET.getText().toString();
					if(TpS.length() > 0)
					{
						configData.temperatureAdjustment = Float.parseFloat(TpS);
					}
					else
						rt = false;
					tmpET = settingView.findViewById(R.id.Battery1_Adjustment);
					TpS =  tmpET.getText().toString();
					if(TpS.length() > 0)
					{
						configData.battery1Adjustment = Float.parseFloat(TpS);
					}
					else
						rt = false;
					tmpET = settingView.findViewById(R.id.Battery2_Adjustment);
					TpS =  tmpET.getText().toString();
					if(TpS.length() > 0)
					{
						configData.battery2Adjustment = Float.parseFloat(TpS);
					}
					else
						rt = false;
					tmpET = settingView.findViewById(R.id.Battery3_Adjustment);
					TpS =  tmpET.getText().toString();
					if(TpS.length() > 0)
					{
						configData.battery3Adjustment = Float.parseFloat(TpS);
					}
					else
						rt = false;
					tmpET = settingView.findViewById(R.id.Battery4_Adjustment);
					TpS =  tmpET.getText().toString();
					if(TpS.length() > 0)
					{
						configData.battery4Adjustment = Float.parseFloat(TpS);
					}
					else
						rt = false;
					tmpET = settingView.findViewById(R.id.Balanced_Open_Voltage);
					TpS =  tmpET.getText().toString();
					if(TpS.length() > 0)
					{
						configData.balanceStartVoltage = Float.parseFloat(TpS);
					}
					else
						rt = false;
				} catch (NumberFormatException e) {
					// a value that is no number, or out of its type's range, is reported as it is
					toastHelper.showToast("Not a valid setting: " + TpS);
					return;
				}
				// Only the first failing rule is reported, in the order listed; the bounds are
				// inclusive, so a total over-discharge of 9.1 passes and 9.0 fails. For the two
				// offsets, 1 to 9 are refused while 0 and 10 or more pass; a battery type above 2
				// is refused.
				if(rt){
					String errorText = null;
					if (configData.totalOverDischargeVoltage < 9.1F || configData.totalOverDischargeVoltage > 120.6F)
						errorText = "Total voltage overdischarge setting range 9 to 120";
					else if (configData.totalOverchargeVoltage < 12.0F || configData.totalOverchargeVoltage > 105.8F)
						errorText = "Total voltage overcharge setting range 12V to 105V";
					else if (configData.totalOverDischargeReleaseVoltage < 9.5F || configData.totalOverDischargeReleaseVoltage > 105.1)
						errorText = "Total voltage over-discharge release setting range 9.5v to 105v";
					else if (configData.totalOverchargeReleaseVoltage < 10.0F || configData.totalOverchargeReleaseVoltage > 100.1F)
						errorText = "Total voltage overcharge release setting range 10 to 100";
					else if (configData.cellOverDischargeVoltage < 2.5F || configData.cellOverDischargeVoltage > 4.2F)
						errorText = "The over-discharge of the monomer voltage cannot be lower than 2.75";
					else if (configData.cellOverchargeVoltage < 3.2F || configData.cellOverchargeVoltage > 7.2F)
						errorText = "Cell voltage overcharge setting range 3.2 to 7.2";
					else if (configData.cellOverDischargeReleaseVoltage < 2.5F || configData.cellOverDischargeReleaseVoltage > 3.8F)
						errorText = "Cell voltage over-discharge release voltage setting range 2.5 to 3.8";
					else if (configData.cellOverchargeReleaseVoltage < 3.2F || configData.cellOverchargeReleaseVoltage > 7.2F)
						errorText = "Cell voltage overcharge release setting range 3.2 to 7.2";
					else if (configData.mosTemperatureLimit < 40.0F || configData.mosTemperatureLimit > 80.0F)
						errorText = "High temperature 1 protection setting range 40 to 80";
					else if (configData.circuitTemperatureLimit < 40.1F || configData.circuitTemperatureLimit > 80.1F)
						errorText = "High temperature 2 protection setting range 40 to 80";
					else if (configData.balanceDifferential < 0.01F || configData.balanceDifferential > 0.35F)
						errorText = "Equilibrium opening differential pressure ranging from 0.01 to 0.35";
					else if (configData.balanceStartVoltage < 3.35F || configData.balanceStartVoltage > 10.5F)
						errorText = "The equalization turn-on voltage cannot be lower than 3.35";
					else if (configData.chargeCurrentOffset < 10 && configData.chargeCurrentOffset > 0)
						errorText = "Charge current compensation setting cannot be lower than 5";
					else if (configData.dischargeCurrentOffset < 10 && configData.dischargeCurrentOffset > 0)
						errorText = "Discharge current compensation setting cannot be lower than 5";
					else if (configData.dischargeCurrentLimit < 10 || configData.dischargeCurrentLimit > 500)
						errorText = "Discharge current protection setting range 19 to 500";
					else if (configData.chargeCurrentLimit < 10 || configData.chargeCurrentLimit > 300)
						errorText = "Charge current protection setting range 10 to 300";
					else if (configData.batteryType > 2)
						errorText = "Battery type 1 lithium iron phosphate, 2 ternary";
					if (null != errorText) {
						// Range errors go through configData.sendText instead of the toast, and
						// they stop the frame from being sent.
						configData.sendText(errorText);
						rt = false;
					}
				}
				else
					toastHelper.showToast("All settings cannot be empty.");
				if(rt) {
					gattCallback.tickCount = 0;
					skipNextRefresh = true;
					// Built in the same field order the type-3 parser reads, with 106 in byte 0;
					// after the last float the position is 104, leaving 104 and 105 for the
					// checksum.
					ByteBuffer MessageBuffer = ByteBuffer.allocate(106);
					MessageBuffer.put((byte) 106);
					MessageBuffer.put(configData.headerByte);
					MessageBuffer.putInt(configData.password);
					MessageBuffer.put(configData.dischargeCurrentOffset);
					MessageBuffer.put(configData.chargeCurrentOffset);
					MessageBuffer.putShort(configData.chargeCurrentLimit);
					MessageBuffer.putShort(configData.dischargeCurrentLimit);
					MessageBuffer.put(configData.inCurrentZero);
					MessageBuffer.put(configData.outCurrentZero);
					MessageBuffer.put(configData.batteryCount);
					MessageBuffer.put(configData.batteryType);
					MessageBuffer.putShort(configData.reservedShort);
					MessageBuffer.putShort(configData.extraShort);
					MessageBuffer.putFloat(configData.batteryCapacity);
					MessageBuffer.putFloat(configData.balanceStartVoltage);
					MessageBuffer.putFloat(configData.reservedFloat);
					MessageBuffer.putFloat(configData.outReferenceVoltage);
					MessageBuffer.putFloat(configData.inReferenceVoltage);
					MessageBuffer.putFloat(configData.totalOverDischargeVoltage);
					MessageBuffer.putFloat(configData.totalOverchargeVoltage);
					MessageBuffer.putFloat(configData.cellOverDischargeVoltage);
					MessageBuffer.putFloat(configData.cellOverchargeVoltage);
					MessageBuffer.putFloat(configData.mosTemperatureLimit);
					MessageBuffer.putFloat(configData.circuitTemperatureLimit);
					MessageBuffer.putFloat(configData.temperatureAdjustment);
					MessageBuffer.putFloat(configData.battery1Adjustment);
					MessageBuffer.putFloat(configData.battery2Adjustment);
					MessageBuffer.putFloat(configData.battery3Adjustment);
					MessageBuffer.putFloat(configData.battery4Adjustment);
					MessageBuffer.putFloat(configData.balanceDifferential);
					MessageBuffer.putFloat(configData.totalOverchargeReleaseVoltage);
					MessageBuffer.putFloat(configData.cellOverchargeReleaseVoltage);
					MessageBuffer.putFloat(configData.totalOverDischargeReleaseVoltage);
					MessageBuffer.putFloat(configData.cellOverDischargeReleaseVoltage);
					byte[] frame = MessageBuffer.array();
					// The outgoing checksum is written low byte first and without the 3-bit
					// rotation that the incoming check applies.
					int frameCrc = configData.crc16(104, frame);
					frame[104] = (byte) frameCrc;
					frame[105] = (byte) (frameCrc >> 8);
					// Sent only while connectionState equals this literal, otherwise nothing
					// happens; pendingData and pendingLength must be set before sendNextChunk is
					// called.
					if (gattCallback.connectionState == 123456789) {
						gattCallback.pendingData = frame;
						gattCallback.pendingLength = frame.length;
						gattCallback.sendNextChunk();
					}
				}
			}
		});
	}
	/**
	 * Stores the password in configData and copies its four big-endian bytes into offsets 2 to 5
	 * of eleven command arrays; factorySettingCommand is not touched. 1000 (0x000003E8) writes 00
	 * 00 03 E8.
	 */
	public void applyPassword(int password) {
    	configData.password = password;
		byte[] passwordBytes = new byte[4];
		passwordBytes[0] = (byte) (password >> 24 & 0x00ff);
		passwordBytes[1] = (byte) (password >> 16 & 0x00ff);
		passwordBytes[2] = (byte) (password >> 8 & 0x00ff);
		passwordBytes[3] = (byte) (password & 0x00ff);
		System.arraycopy(passwordBytes,0,outOnCommand,2,4);
		System.arraycopy(passwordBytes,0,outOffCommand,2,4);
		System.arraycopy(passwordBytes,0,inOnCommand,2,4);
		System.arraycopy(passwordBytes,0,inOffCommand,2,4);
		System.arraycopy(passwordBytes,0,inAhCommand,2,4);
		System.arraycopy(passwordBytes,0,outAhCommand,2,4);
		System.arraycopy(passwordBytes,0,readSettingsCommand,2,4);
		System.arraycopy(passwordBytes,0,monitorTabCommand,2,4);
		System.arraycopy(passwordBytes,0,batteryTabCommand,2,4);
		System.arraycopy(passwordBytes,0,passwordChangeCommand,2,4);
		System.arraycopy(passwordBytes,0,outCycleCommand,2,4);
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back with an empty back stack sends the task to the background instead of finishing, so
		// onDestroy does not run and the polling thread and device link stay up.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
				moveTaskToBack(true);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// the polling thread ends and the link to the device is released
		if (null != gattCallback) {
			gattCallback.running = false;
			// gatt is null when no device was ever picked.
			if (null != gattCallback.gatt)
				gattCallback.gatt.close();
		}
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		switch (requestCode)
		{
			case 1:
			{
				// Only logs the outcome; the scan was already started when the permissions were
				// requested.
				boolean allPermissionsGranted = true;
				for (int result : grantResults)
				{
					if (result == PackageManager.PERMISSION_DENIED)
					{
						allPermissionsGranted = false;
						break;
					}
				}

				if (allPermissionsGranted)
				{
					Log.i("TAG", "onRequestPermissionsResult: 用户允许权限");
				}
				else
				{
					Log.i("TAG", "onRequestPermissionsResult: 拒绝搜索设备权限");
				}
				break;
			}
			default:
			{
				break;

			}
		}
	}
	/**
	 * Six-byte commands: bytes 0 and 1 differ per command and bytes 2 to 5 are replaced by
	 * applyPassword in onCreate, before any of them can be sent.
	 */
	public byte[] outOnCommand =new byte[] {(byte)0x85, (byte)0x55,0,(byte)0xbc, 'a','N'};
	public byte[] outOffCommand =new byte[] {(byte)0x86, (byte)0x0,0,(byte)0xbc, 'a', 'N'};
	public byte[] inOnCommand =new byte[] {(byte)0xd8, (byte)0x88,0,(byte)0xbc, 'a', 'N'};
	public byte[] inOffCommand =new byte[] {(byte)0xd9, (byte)0x0,0,(byte)0xbc, 'a', 'N'};
	public byte[] inAhCommand =new byte[] {(byte)0xcb, (byte)0x0,0,(byte)0xbc, 'a', 'N'};
	public byte[] outAhCommand =new byte[] {(byte)0xca, (byte)0x0,0,(byte)0xbc, 'a', 'N'};
	public byte[] readSettingsCommand =new byte[] {(byte)0x56, (byte)0x0,0,(byte)0xbc, 'a', 'N'};
	public byte[] monitorTabCommand =new byte[] {(byte)0xc5, 'e',0,(byte)0xbc, 'a', 'N'};
	public byte[] batteryTabCommand =new byte[] {(byte)0x5b, 'e',0,(byte)0xbc, 'a', 'N'};
	/**
	 * Fourteen bytes: 2 to 5 password, 6 to 9 new password, 10 and 11 checksum, 12 and 13 fixed.
	 */
	public byte[] passwordChangeCommand =new byte[] {(byte)0x2d, 'e',0,(byte)0xbc, 'a', 'N', 0,0,0,0,0,0,1,1};
	/**
	 * Eight bytes, filled at 2 to 5 by the password dialog rather than by applyPassword.
	 */
	public byte[] factorySettingCommand =new byte[] {(byte)0xcc, (byte)0xcc, 0,0,0,0,0,0};
	/**
	 * Sent at once by a tap on the cycle readout, not through pendingCommand.
	 */
	public byte[] outCycleCommand =new byte[] {(byte)0xAA, (byte)0x55,0,(byte)0xbc, 'a', 'N'};
}
