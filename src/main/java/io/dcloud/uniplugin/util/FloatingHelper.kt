/*
 * Starts and binds FloatingService, then forwards floating-window commands to its FloatBinder. A
 * Builder supplies the click target class, content provider, notification, notify id and
 * foreground flag. prepare must run first. Calls made before the binder arrives are dropped,
 * except showFloat, which sets pendingShow and is replayed once the connection delivers the
 * binder. The helper keeps the Builder itself, so later setter calls change what the next
 * showFloat or prepare uses.
 */
package io.dcloud.uniplugin.util

import android.app.Notification
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.util.Log

class FloatingHelper {

    private var  builder: Builder
    private var pendingShow = false
    private var floatBinder : FloatingService.FloatBinder? = null
     /**
      * The same connection object is used for both binding and unbinding, as unbindService
      * requires.
      */
     private var serviceConnection : FloatServiceConnection? = FloatServiceConnection()
    private var boundContext: Context? = null


    constructor(builder: Builder) : super() {
        this.builder = builder
    }

    /**
     * A null binder, as sent on disconnect, leaves floatBinder unchanged.
     */
    private fun setFloatBinder(binder: FloatingService.FloatBinder?) {
        binder?.let {
            floatBinder = binder
            if (pendingShow) {
                showFloat()
                // Clearing the flag stops a later reconnection from showing the window again.
                pendingShow = false
            }
        }
    }


    /**
     * 准备工作
     */
    fun prepare(context: Context) {
        FloatingService.startService(context, builder.getNotification(), builder.getForeground(),
            builder.getNotifyId())
        // A repeated prepare still restarts the service with the current builder values, but it
        // binds only while no binder is held.
        if (floatBinder == null) {
            val intent = Intent(context, FloatingService::class.java)
            serviceConnection?.let{
                // BIND_AUTO_CREATE creates the service if needed. The context is kept so the
                // unbind goes through the same one.
                context.bindService(intent, serviceConnection!!, Context.BIND_AUTO_CREATE)
                boundContext = context
            }

        }
    }

    /**
     * 渲染数据
     */
    fun render(data: AudioSet) {
        floatBinder?.render(data)
    }

    /**
     * 设置悬浮窗内容提供者
     */
    fun setFloatingProvider(provider: BaseFloatingProvider) {
        builder.useProvider(provider)
    }

    /**
     * 设置通知
     */
    fun setNotification(notifyId: Int = 1, notification: Notification? = null) {
        // The notification reaches the service only through the next prepare call.
        builder.notify(notification, notifyId)
    }

    /**
     * 显示悬浮窗
     */
    fun showFloat() {
        // The click class and provider are pushed before each show, so builder changes made since
        // the last show take effect.
        floatBinder?.let {
            it.setClazz(builder.getClazz())
            it.setFloatingProvider(builder.getFloatingProvider())
            it.show()
        } ?: kotlin.run {
            pendingShow = true
        }
    }

    /**
     * 隐藏悬浮窗
     */
    fun hideFloatingWindow(){
        floatBinder?.let {
            it.hide()
        }
    }

    /**
     * 释放并清除通知
     */
    fun releaseAndClearNotify() {
        floatBinder?.let {
            it.hide(true)
            it.clearNotify()
        }
        // Unbinds so the connection no longer holds the caller's context; the started service and
        // its binder stay, so a later showFloat() still shows.
        boundContext?.unbindService(serviceConnection!!)
        boundContext = null
    }

    /**
     * 当前悬浮窗是否在调度中
     */
    fun isFloating(): Boolean {
        return  floatBinder?.isFloating() ?: false

    }


    inner class FloatServiceConnection : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName?) {
            Log.d("AppLog", "onServiceDisconnected")
            setFloatBinder(null)
        }

        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // The binder passes through setFloatBinder, which also replays a pending showFloat.
            setFloatBinder(service as FloatingService.FloatBinder?)
        }
    }


    /**
     * The fluent setters return the same instance. notifyId defaults to 1, and foreground stays
     * false until foreground() is called.
     */
    class Builder{
        private var clazz: Class<*>? = null
        private var floatingProvider: BaseFloatingProvider? = null
        private var notification: Notification? = null
        private var notifyId: Int = 1
        private var foreground: Boolean = false

        fun jumpWhenClick(clazz: Class<*>): Builder {
            this.clazz = clazz
            return this
        }

        fun useProvider(provider: BaseFloatingProvider): Builder {
            this.floatingProvider = provider
            return this
        }

        fun notify(notification: Notification?, notifyId: Int = 1): Builder {
            this.notification = notification
            this.notifyId = notifyId
            return this
        }

        fun foreground(): Builder {
            this.foreground = true
            return this
        }

        fun getClazz() : Class<*>? {
            return clazz
        }

        fun getFloatingProvider(): BaseFloatingProvider? {
            return floatingProvider
        }

        fun getNotification(): Notification? {
            return notification
        }

        fun getNotifyId(): Int {
            return notifyId
        }

        fun getForeground(): Boolean {
            return foreground
        }

        /**
         * 构建
         */
        fun build(): FloatingHelper {
            // The builder is passed itself, not a copy, so any later change to it affects this
            // helper.
            return FloatingHelper(this)
        }
    }

}
