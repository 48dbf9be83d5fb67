/*
 * Shows a provider-supplied view as a draggable overlay window that can dock against a screen
 * edge, running as a service that clients drive through its binder. A bound client sets a
 * BaseFloatingProvider and calls show, which wraps the provider's view in a FloatingContainer,
 * adds it to the WindowManager and installs a touch listener. Drags move the window, releases
 * animate it back to an edge or tuck it into a drawer, and taps forward to the provider's jump.
 * The service can also run in the foreground with a supplied or default low-importance
 * notification, and a static flag reports whether an instance exists.
 */
package io.dcloud.uniplugin.util

import android.animation.ValueAnimator
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.graphics.Point
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

class FloatingService : Service() {

  private lateinit var floatingContainer: FloatingContainer
  private lateinit var floatBinder: FloatBinder
  private lateinit var windowManager: WindowManager
  private lateinit var wmParams: WindowManager.LayoutParams

  /**
   * True while the container is in the window; it stops repeated adds, and animation frames check
   * it so they do not lay out a removed view.
   */
  private var hasAdded = false
  private var provider: BaseFloatingProvider? = null

  /**
   * Placeholder sizes that initWindowParams replaces with the display's real size in pixels.
   */
  private var screenWidth = 1080
  private var screenHeight = 1920

  /**
   * Raw pointer position, window offset and time captured on ACTION_DOWN, which later move and
   * release events measure against.
   */
  private var startRawX = 0
  private var startRawY = 0
  private var startX = 0
  private var startY = 0
  private var startTime = 0L
  var targetClazz: Class<*>? = null
  /**
   * Recorded from the start intent so that clearNotify knows whether to stop the foreground state
   * or just cancel the notification by notifyID.
   */
  private var foregroundService = false
  private var notifyID = 1

  override fun onCreate() {
    super.onCreate()
    initWindowParams()
    initView()
    alive = true
  }


  /**
   * Reads the foreground flag, optional notification and id from each start intent, and enters the
   * foreground only when the flag is set, using the default notification if none was passed.
   */
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    if (intent != null) {
      foregroundService = intent.getBooleanExtra(EXTRA_FOREGROUND, false)
      val notification = intent.getParcelableExtra<Notification>(EXTRA_NOTIFICATION)
      notifyID = intent.getIntExtra(EXTRA_NOTIFYID, 1)
      if (foregroundService) {
        startForeground(notifyID, notification ?: createNotification())
      }
    }
    return super.onStartCommand(intent, flags, startId)
  }

  /**
   * Builds a silent, low-priority ongoing notification; on API 26+ its channel is created only if
   * it does not already exist, so repeated calls reuse it.
   */
  private fun createNotification(): Notification {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val notificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

      if (notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null) {
        val mChannel = NotificationChannel(NOTIFICATION_CHANNEL_ID, "正在运行中", NotificationManager.IMPORTANCE_LOW)

        mChannel.enableLights(false)
        mChannel.enableVibration(false)
        mChannel.setSound(null, null)
        notificationManager.createNotificationChannel(mChannel)
      }
    }
    val builder = NotificationCompat.Builder(applicationContext, NOTIFICATION_CHANNEL_ID)

    builder.setContentTitle("")
      .setContentText("正在运行中")
      .setWhen(System.currentTimeMillis())
      .setAutoCancel(false)
      .setOnlyAlertOnce(true)
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .setSmallIcon(android.R.drawable.star_on)
    return builder.build()
  }

  private fun initWindowParams() {
    windowManager = application.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    wmParams = WindowManager.LayoutParams()
    chooseWindowTypeOnBuildVer()
    wmParams.format = PixelFormat.RGBA_8888
    // The overlay takes no key focus and lets touches outside its bounds reach the windows behind
    // it.
    wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
      WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
    // With END gravity, x is the distance from the right screen edge, so larger x moves the window
    // left; all position math below follows this.
    wmParams.gravity = Gravity.TOP or Gravity.END
    wmParams.width = WindowManager.LayoutParams.WRAP_CONTENT
    wmParams.height = WindowManager.LayoutParams.WRAP_CONTENT
    // Uses the full display size, including system bars, as the bounds for dragging and docking.
    Point().apply {
      windowManager.defaultDisplay.getRealSize(this)
      screenWidth = x
      screenHeight = y
    }
  }

  private fun chooseWindowTypeOnBuildVer() {
    wmParams.apply {
      type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
      } else {
        WindowManager.LayoutParams.TYPE_SYSTEM_ALERT
      }
    }
  }

  private fun initView() {
    floatingContainer = FloatingContainer(application, null).apply {
      setBackgroundResource(android.R.color.transparent)
    }
    floatBinder = FloatBinder()
  }

  /**
   * Does nothing if a view is already shown or the view is null. Otherwise it puts the view in the
   * container, attaches the container once, places it, hands the provider a slide callback and
   * operation panel, and then enables touch handling.
   */
  private fun addViewToWindow(view: View?) {
    if (hasAdded) {
      return
    }
    if (view == null) {
      showLog("view为空")
      return
    }
    try {
      floatingContainer.addContent(view)
      if (!floatingContainer.isAttachedToWindow) {
        windowManager.addView(floatingContainer, wmParams)
      }
      // Example: on a 1080x1920 display the window starts with x = 1080 and y = 1920 * 3 / 5 =
      // 1152.
      wmParams.x = screenWidth
      wmParams.y = screenHeight * 3 / 5
      hasAdded = true
      windowManager.updateViewLayout(floatingContainer, wmParams)
      // The callback lets the provider ask which side the window is on and animate it to that
      // edge.
      provider?.apply {
        onAttachedToWindow()
        setSlideCallback(object : SlideCallback {
          override fun isRightSide(): Boolean {
            return this@FloatingService.isRightSide()
          }

          override fun slideToEdge(rightSide: Boolean) {
            this@FloatingService.sideHorizontalAnim(rightSide, true)
          }
        })
        floatingContainer.setOperateMask(providePanel(view.context))
      }
      initTouch()
    } catch (e: Exception) {
      showLog("添加view至悬浮窗报错 $e")
      removeFloatingViewInternal()
      hasAdded = false
    }
  }


  private fun removeFloatingView() {
    if (hasAdded) {
      removeFloatingViewInternal()
      hasAdded = false
    }
  }

  override fun onBind(intent: Intent?): IBinder {
    return floatBinder
  }

  /**
   * Implemented by the service and passed to the provider so the provider can query the docking
   * side and request the edge animation.
   */
  interface SlideCallback {
    fun slideToEdge(rightSide: Boolean)
    fun isRightSide(): Boolean
  }


  /**
   * Installs the drag and tap listener on the container.
   */
  private fun initTouch() {
    floatingContainer ?: return
    // The tag marks that a listener is already installed, so later shows reuse it.
    if (floatingContainer.tag != null) {
      return
    }
    floatingContainer.tag = true
    floatingContainer.setOnTouchListener(object : View.OnTouchListener {
      private val horizontalMargin = 10
      private val verticalMargin = 100
      private val configuration: ViewConfiguration = ViewConfiguration.get(this@FloatingService)

      override fun onTouch(v: View, event: MotionEvent): Boolean {
        floatingContainer ?: return false
        // Bounds for this gesture. Example: screen 1080x1920 and a 100x100 container give x from
        // 10 to 970 and y from 100 to 1680.
        val maxX = screenWidth - floatingContainer.measuredWidth - horizontalMargin
        val minX = horizontalMargin
        val maxY = screenHeight - floatingContainer.measuredHeight - 140
        val minY = verticalMargin
        when (event.action) {
          MotionEvent.ACTION_DOWN -> {
            startTime = System.currentTimeMillis()
            startRawX = event.rawX.toInt()
            startRawY = event.rawY.toInt()
            startX = wmParams?.x ?: return false
            startY = wmParams.y
            // Returning true claims the gesture so that move and up events reach this listener.
            return true
          }
          MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
            val curRawX = event.rawX.toInt()
            val curRawY = event.rawY.toInt()

            val rightSide = isRightSide()

            // The gesture counts as a drag only if the pointer moved more than the touch slop on
            // either axis from where it went down.
            if (shouldIntercept(curRawX, curRawY, configuration.scaledTouchSlop)) {

              // Slid out means the drag began within edge slop of the outer limit on the window's
              // side and ended more than edge slop past the screen edge. Example for the left side
              // with maxX 970 and edge slop 40: start x 960 and end x 1020 qualifies.
              val slidedOut =
                Math.abs(startX - (if (!rightSide) maxX else minX)) < configuration.scaledEdgeSlop &&
                  if (rightSide) wmParams?.run { x < -configuration.scaledEdgeSlop } ?: return false
                  else wmParams?.run { x > maxX + configuration.scaledEdgeSlop } ?: return false


              // Without an operation panel, a drag always ends by animating back to the nearest
              // edge.
              if (floatingContainer?.getOperateMask() == null) {
                // 没有操作面板
                sideHorizontalAnim(isRightSide())
                return false
              }
              // A mostly horizontal push past the edge tucks the window into the drawer. Otherwise
              // it snaps back to the edge if the panel is hidden, or reopens the drawer if the
              // panel is shown.
              if (slidedOut && Math.abs(curRawY - startRawY) < configuration.scaledTouchSlop) {
                // 松开
                putContainerInDrawer(rightSide)

              } else {
                if (floatingContainer?.isOperateMaskShown() == false) {
                  sideHorizontalAnim(isRightSide())

                } else {
                  openFloatDrawer(rightSide, maxX)

                }
              }

            } else if (System.currentTimeMillis() - startTime < 200) {
              // 如果点击事件小于200ms,则认为是点击事件
              floatingContainer?.apply {
                // A tap within slop and under 200 ms reopens the drawer while the panel shows, and
                // otherwise forwards to the provider's jump.
                if (isOperateMaskShown()) {
                  openFloatDrawer(rightSide, maxX)
                } else {
                  jump()
                }
              }
            }

          }
          // Moves the window with the finger only once the slop is exceeded, and keeps y inside
          // the vertical bounds.
          MotionEvent.ACTION_MOVE -> {
            val curRawX = event.rawX.toInt()
            val curRawY = event.rawY.toInt()
            val rightSide = isRightSide()

            if (shouldIntercept(curRawX, curRawY, configuration.scaledTouchSlop)) {
              // x is subtracted because it is measured from the right edge. Example: startX 200
              // and a finger moving 50 px right gives x = 150.
              wmParams?.x = startX - (curRawX - startRawX)
              wmParams?.y = startY - startRawY + curRawY
              wmParams?.y = wmParams.run { y.coerceAtLeast(minY).coerceAtMost(maxY) }
              // How far the window sits past its docking edge, which the container uses to shift
              // the operation panel in step with the drag.
              val dxNow =
                if (rightSide) wmParams?.run { -x } ?: return false
                else wmParams.x - maxX + horizontalMargin

              if (floatingContainer == null) {
                return false
              }

              if (floatingContainer.getOperateMask() != null) {
                // 当显示操作面板的时候
                floatingContainer.tranWithOperateMask(
                  rightSide,
                  dxNow
                )
              }
              windowManager?.run {
                windowManager.updateViewLayout(floatingContainer, wmParams ?: return false)
                return true
              }
            }
          }
        }
        return false

      }
    })
  }

  /**
   * Hides the panel and slides the window 20 px from its edge, from x 0 to 20 on the right side or
   * from maxX + 20 to maxX on the left, then resumes provider rendering.
   */
  private fun openFloatDrawer(rightSide: Boolean, maxX: Int) {
    floatingContainer?.apply {
      clearAnimation()
      hideMaskAndSlideShow(object : ValueAnimator.AnimatorUpdateListener {
        override fun onAnimationUpdate(animation: ValueAnimator) {
          val progress = animation.animatedFraction
          wmParams?.x =
            if (rightSide) (progress * 20f).toInt() else
              (maxX + 20 - progress * 20f).toInt()
          windowManager.updateViewLayout(floatingContainer, wmParams ?: return)
        }
      })
      provider?.resumeRender()
    }
  }

  /**
   * Places the window flush against the edge (x 0, or screen width minus container width), shows
   * the panel docked there and pauses provider rendering.
   */
  private fun putContainerInDrawer(rightSide: Boolean) {
    wmParams?.apply {
      x = if (rightSide) 0 else (screenWidth - (floatingContainer?.measuredWidth
        ?: return))
    }
    windowManager?.run {
      updateViewLayout(floatingContainer ?: return, wmParams ?: return)
      floatingContainer?.apply {
        showMaskAndDockEdge(rightSide)
        provider?.pauseRender()
      } ?: return
    } ?: return
  }

  private fun sideHorizontalAnim(rightSide: Boolean) {
    sideHorizontalAnim(rightSide, true)
  }

  /**
   * Animates x from its current value to the edge position, 10 on the right or screenWidth - 10 on
   * the left when toEdge is set. A frame that fails to lay out cancels the animation.
   */
  private fun sideHorizontalAnim(rightSide: Boolean, toEdge: Boolean) {
    val sideX = if (rightSide) 10 else (if (toEdge)
      (screenWidth - 10) else (screenWidth - floatingContainer.measuredWidth))
    ValueAnimator.ofInt(wmParams.x, sideX).apply {
      addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
        override fun onAnimationUpdate(animation: ValueAnimator) {
          if (!hasAdded) {
            return
          }
          try {
            wmParams.x = animation.animatedValue as Int
            windowManager.updateViewLayout(floatingContainer, wmParams)
          } catch (e: java.lang.Exception) {
            animation.cancel()
          }
        }
      })
      start()
    }
  }


  /**
   * The window is on the right if its centre lies right of the screen middle. Example: screen
   * 1080, width 100, x 200 gives 250 < 540, so right.
   */
  private fun isRightSide(): Boolean {
    return (wmParams?.x ?: return false) + (floatingContainer?.measuredWidth
      ?: return false) / 2 < screenWidth / 2
  }

  private fun jump() {
    provider?.jump()
  }

  private fun shouldIntercept(x: Int, y: Int, slop: Int): Boolean {
    return if (Math.abs(startRawX - x) > slop || Math.abs(startRawY - y) > slop) {
      true
    } else {
      false
    }
  }

  /**
   * Clears the alive flag, detaches the window, then lets the provider release its resources and
   * drops it.
   */
  override fun onDestroy() {
    super.onDestroy()
    alive = false
    removeFloatingView()
    provider?.performDestroy()
    provider = null
    showLog("FloatingService 已经销毁了")
  }

  /**
   * The control surface for bound clients, and the only way shown to set a provider or show the
   * overlay.
   */
  inner class FloatBinder : Binder() {

    fun show() {
      provider?.apply {
        addViewToWindow(provideView(applicationContext.applicationContext))
        addViewToWindow(provideView(applicationContext))
      }
    }

    /**
     * Always detaches the window. With performDestroy it also empties the container and destroys
     * and drops the provider, so a new provider must be set before showing again.
     */
    fun hide(performDestroy: Boolean = false) {
      removeFloatingView()
      if (performDestroy) {
        if (floatingContainer != null) {
          floatingContainer.removeAllViews()
          floatingContainer.setOperateMask(null)
        }
        provider?.performDestroy()
        provider = null
      }

    }

    fun clearNotify(){
      if(foregroundService){
        stopForeground(true)
      }else{
        NotificationManagerCompat.from(this@FloatingService).cancel(notifyID)
      }
    }

    fun isFloating(): Boolean {
      return hasAdded
    }

    /**
     * A null argument is ignored, so the current provider stays in place.
     */
    fun setFloatingProvider(provider: BaseFloatingProvider?) {
      provider?.also { this@FloatingService.provider = it }

    }
    fun setClazz(c:Class<*>?){
      targetClazz = c
    }

    fun render(audioSet: AudioSet){
      provider?.render(audioSet)
    }
  }

  /**
   * Tells the provider it is detached before removing the window; removal errors are only logged.
   */
  private fun removeFloatingViewInternal(){
    try {
      provider?.onDetachedFromWindow()
      windowManager.removeView(floatingContainer)
    } catch (e: java.lang.Exception) {
      showLog("移除windowView出错 ")
    }
  }


  private fun showLog(s: Any?) {
    Log.d("ZmaeeLog","$s")
  }

  companion object {
    /**
     * Set in onCreate and cleared in onDestroy, so callers can check whether an instance currently
     * exists.
     */
    private var alive = false
    @JvmStatic
    fun isAlive(): Boolean = alive
    private const val EXTRA_NOTIFICATION = "extra_notification"
    private const val EXTRA_FOREGROUND = "extra_foreground"
    private const val EXTRA_NOTIFYID = "extra_notifyid"
    private const val NOTIFICATION_CHANNEL_ID = "floating_notification_channel"

    /**
     * Always passes the notification id. Only on API 26+ with foreground requested does it flag
     * foreground mode, attach the notification and use startForegroundService. All other cases
     * start an ordinary service.
     */
    @JvmStatic
    fun startService(context: Context, notification: Notification? = null, foreground:Boolean = false,notifyID:Int = 1) {
      Intent(context, FloatingService::class.java).apply {
        putExtra(EXTRA_NOTIFYID,notifyID)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && foreground) {
          putExtra(EXTRA_FOREGROUND, true)
          if (notification != null) {
            putExtra(EXTRA_NOTIFICATION, notification)
          }
          context.startForegroundService(this)


        } else {
          context.startService(this)
        }
      }
    }
  }
}
