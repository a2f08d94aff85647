/*
 * Keeps every live instance in a shared companion list from construction until dispose, so the
 * companion's static methods can fan device events out to each instance's callbacks. Button and
 * battery events are posted through each instance's Handler, so those callbacks run on the thread
 * that created the instance. Report, new-device, status and scan-failure callbacks run directly on
 * whatever thread calls the companion method. Commands such as feedback writes and battery reads
 * go to RalraDorDeviceService.current and fall back to a fixed result when no service is running.
 */
package com.ralrador.ralrador.tools

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.os.Handler
import com.ralrador.ralrador.R
import com.ralrador.ralrador.RalraDorApplication

class RalraDorDevice(private val context: Context)
{
	/**
	 * Handler() with no arguments binds to the Looper of the constructing thread, so instances
	 * must be created on a thread that has one.
	 */
	private val handler = Handler()

	init
	{
		// The list is shared across threads, so every read and write takes its lock.
		synchronized(active) {
			active.add(this)
		}
	}

	enum class Status
	{
		Idle,
		Scanning,
		Connecting,
		Discovering,
		Connected
	}

	enum class BatteryStatus
	{
		NotCharging,
		Charging,
		Charged,
		LowBattery,
		Unknown
	}

	data class BatteryCondition(val level: Int = 0, val status: BatteryStatus = BatteryStatus.Unknown)
	{
		fun isCharging() = (status == BatteryStatus.Charging)
		fun isLow() = (status == BatteryStatus.LowBattery)
	}

	var onReport: ((String) -> Unit)? = null
	private var onBluetoothOff: () -> Unit = {}
	var onButtonPressed: (Int) -> Unit = {}
	var onNewDevice: (BluetoothDevice) -> Unit = {}
	var onStatusChanged: (Status) -> Unit = {}
	var onBatteryChanged: (BatteryCondition) -> Unit = {}
	var onBatteryStatusChanged: (BatteryStatus) -> Unit = {}
	var onBatteryLow: () -> Unit = {}
	var onScanFailed: (Int) -> Unit = {}

	/**
	 * Only read and replaced inside runnables posted to handler, so the old-versus-new comparison
	 * happens on one thread.
	 */
	private var currentBattery = BatteryCondition()

	private fun raiseOnButtonPressed(id: Int)
	{
		handler.post {
			onButtonPressed(id)
		}
	}

	/**
	 * For example, going from Charging at 50 to LowBattery at 10 fires onBatteryChanged,
	 * onBatteryStatusChanged(LowBattery) and onBatteryLow. A following LowBattery at 8 fires only
	 * onBatteryChanged.
	 */
	private fun setBattery(battery: BatteryCondition)
	{
		handler.post {
			val oldBattery = currentBattery
			currentBattery = battery

			this.onBatteryChanged(battery)

			if (oldBattery.status != battery.status)
			{
				this.onBatteryStatusChanged(battery.status)
			}

			if (!oldBattery.isLow() && battery.isLow())
			{
				this.onBatteryLow()
			}
		}
	}
	/**
	 * Callers get -1 through finished when no service is running.
	 */
	private fun writeFeedback(code: Int, finished: (Int) -> Unit)
	{
		val device = RalraDorDeviceService.current

		if (device != null)
		{
			device.writeFeedback(code, finished)
		}
		else
			finished(-1) // no running device service
	}

	/**
	 * Without this call the instance stays in active and keeps receiving every broadcast event.
	 */
	fun dispose()
	{
		synchronized(active) {
			active.remove(this)
		}
	}
	fun getConnectedDeviceAddress(): String? = RalraDorDeviceService.connectedDeviceAddress
	fun isConnected(): Boolean = RalraDorDeviceService.isConnected


	/**
	 * With no service running this reports level 0 and Unknown instead of reading the device.
	 */
	fun readBattery(finished: (Int, BatteryStatus) -> Unit)
	{
		val device = RalraDorDeviceService.current

		if (device != null)
		{
			device.readBattery(finished)
		}
		else
			finished(0, BatteryStatus.Unknown)
	}

	/**
	 * Both null and false send the stop-scan action.
	 */
	fun setModeScan(enabled: Boolean?)
	{
		RalraDorApplication.getInstance(context).startDeviceScan(if (enabled == true) "com.ralrador.ralrador.action.scan" else "com.ralrador.ralrador.action.stop.scan", false)
	}

	fun writeError(finished: (Int) -> Unit)
	{
		writeFeedback(21, finished)
	}

	fun writeReset(finished: (Int) -> Unit)
	{
		writeFeedback(17, finished)
	}

	fun writeSuccess(finished: (Int) -> Unit)
	{
		writeFeedback(20, finished)
	}

	/**
	 * Takes no callback, and does nothing when no service is running.
	 */
	fun readBattery()
	{
		val device = RalraDorDeviceService.current

		if (device != null)
		{
			device.readBattery()
		}
	}


	internal fun isActive(): Boolean
	{
		return true
	}

	companion object
	{
		val active = ArrayList<RalraDorDevice>()

		private fun getAll():List<RalraDorDevice>
		{
			// Returns a copy, so callbacks run on a stable list outside the lock even if a
			// listener disposes during delivery.
			synchronized(active) {
				active.removeAll { !it.isActive() }
				return active.toList()
			}
		}

		fun report(line: String)
		{
			getAll().forEach {
				it.onReport?.invoke(line)
			}
		}

		fun batteryUpdated(battery: BatteryCondition)
		{
			getAll().forEach {
				it.setBattery(battery)
			}
		}

		// Returns false no matter how many instances were notified.
		fun buttonPressed(id: Int):Boolean
		{
			getAll().forEach {
				it.raiseOnButtonPressed(id)
			}
			return false
		}

		fun raiseOnNewDevice(device: BluetoothDevice)
		{
			getAll().forEach {
				it.onNewDevice(device)
			}
		}

		fun raiseOnStatusChanged(status: Status)
		{
			getAll().forEach {
				it.onStatusChanged(status)
			}
		}

		fun raiseOnScanFailed(reason: Int)
		{
			getAll().forEach {
				it.onScanFailed(reason)
			}
		}

		// Charged uses the charging icons. Charging at 45 gives battery_charging_50, and
		// NotCharging at 30 gives battery_20. Levels above 100 or below 35 fall to the 20-level
		// icon, and Unknown gives battery_unknown.
		fun getBatteryDrawableId(status: BatteryStatus, level: Int): Int
		{
			return when (status)
			{
				BatteryStatus.Charged,
				BatteryStatus.Charging -> {
					when
					{
						level == 100 -> R.drawable.battery_charging_full
						level in 60..99 -> R.drawable.battery_charging_80
						level in 35..59 -> R.drawable.battery_charging_50
						else -> R.drawable.battery_charging_20
					}
				}
				BatteryStatus.NotCharging -> {
					when {
						level == 100 -> R.drawable.battery_full
						level in 60..99 -> R.drawable.battery_80
						level in 35..59 -> R.drawable.battery_50
						else -> R.drawable.battery_20
					}
				}
				BatteryStatus.LowBattery -> R.drawable.battery_alert
				else -> R.drawable.battery_unknown
			}
		}

		var backgroundAlarmTrigger = false
	}
}
