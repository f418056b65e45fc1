/*
 * Injects JavaScript into a WebView that hosts a Leaflet map page and pushes native track, auth
 * and availability state into it. Data goes into the page as JSON or literal arguments inlined
 * into evaluated scripts and stored on window. It comes back through methods on
 * window.PrivaRelNative, which the scripts call. The scripts share state only through window
 * globals. __privaRelLeafletMap is set by the capture script and read by the render, location and
 * cache scripts. The availability flags are set by updateAvailability and read by the
 * offline-state function that the controls script defines. installMapCapture must be registered
 * before a page loads. The evaluated scripts act only on the current document, so they have to be
 * run again after each navigation.
 */
package ru.privarel.map.web

import android.content.pm.ApplicationInfo
import android.webkit.WebView
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import kotlin.math.ceil
import org.json.JSONArray
import org.json.JSONObject
import ru.privarel.map.RecDebug
import ru.privarel.map.UrlPolicy
import ru.privarel.map.data.TrackEntity
import ru.privarel.map.data.TrackPointEntity
import ru.privarel.map.data.TrackQualityClassifier

/**
 * Holds no Kotlin state: everything these methods set up lives in the page's window and is lost
 * when the document is replaced. Every call except installMapCapture is a fire-and-forget
 * evaluateJavascript, and only updateTrackState looks at the result. As with any WebView method,
 * calls belong on the thread that owns the WebView.
 */
object WebTrackBridge {
    /**
     * Registers MAP_CAPTURE_SCRIPT to run at the start of every later document whose origin
     * matches the trusted origin, before that document's own scripts. A page already loaded when
     * this is called is not affected.
     */
    fun installMapCapture(webView: WebView) {
        // Without this WebView feature the capture hook is never installed and __privaRelLeafletMap
        // stays unset. Map lookups then depend only on the fallback globals.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) return
        // The allowed-origin set holds the single trusted origin, so documents from any other
        // origin never get the Leaflet hook.
        WebViewCompat.addDocumentStartJavaScript(
            webView,
            MAP_CAPTURE_SCRIPT,
            setOf(UrlPolicy.TRUSTED_ORIGIN),
        )
    }

    /**
     * Turns a stored track into a Leaflet polyline on the page. Points are reduced to the
     * classifier's drawable subset, thinned by sample to about 5000, and sent as [latitude,
     * longitude] pairs, the order Leaflet's polyline expects. For example, two points become
     * "points":[[55.7,37.6],[55.8,37.7]].
     */
    fun render(webView: WebView, track: TrackEntity, points: List<TrackPointEntity>) {
        // Only the points returned by the classifier are sampled and drawn; the rest of the list
        // never reaches the page.
        val drawable = TrackQualityClassifier.drawablePoints(points)
        // JSONObject output is valid JSON and therefore also a valid JavaScript object literal,
        // which is what lets it be inlined directly as the function argument.
        val payload = JSONObject()
            .put("clientId", track.clientId)
            .put("name", track.name)
            .put("recordingState", track.recordingState)
            .put(
                "points",
                JSONArray(sample(drawable).map { JSONArray(listOf(it.latitude, it.longitude)) }),
            )
        // RENDER_SCRIPT is a bare function expression, so it is wrapped in parentheses and called
        // immediately with the payload. The script's true/false result is discarded.
        webView.evaluateJavascript("($RENDER_SCRIPT)($payload)", null)
    }

    /**
     * The guard relies on a window flag, so calling this again on the same document adds no second
     * pair of listeners. It must be called again after each page load.
     */
    fun installLogoutGuard(webView: WebView) {
        // The listeners are registered on document, so they also cover forms and links that the
        // page adds later.
        webView.evaluateJavascript(LOGOUT_GUARD_SCRIPT, null)
    }

    /**
     * Reports the page's auth state to native once immediately, with source 'bridge-installed',
     * and again on every privarel:auth-changed event. It passes eight arguments, with empty
     * strings for a missing id, username or role.
     */
    fun installAuthChangeBridge(webView: WebView) {
        webView.evaluateJavascript(AUTH_CHANGE_BRIDGE_SCRIPT, null)
    }

    /**
     * This script also defines window.__privaRelApplyNativeOfflineState, the hook that
     * updateAvailability calls, and reapplies availability from the window flags already stored.
     */
    fun installNativeTrackControls(webView: WebView) {
        // The controls script returns false and installs nothing while window.PrivaRelNative is
        // absent, so it must run after that interface is present.
        webView.evaluateJavascript(NATIVE_TRACK_CONTROLS_SCRIPT, null)
        // Debuggable builds additionally log every WebView geolocation callback.
        if ((webView.context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            // Only the flag bit is tested, so release builds never wrap navigator.geolocation.
            webView.evaluateJavascript(GPS_BASELINE_SCRIPT, null)
        }
    }

    /**
     * The script returns false and adds nothing when PrivaRelNative lacks openMapCacheSettings or
     * #mobile-settings-content does not exist yet, so it has to be run once the settings panel is
     * in the DOM. The button id stops it from being inserted twice.
     */
    fun installMapCacheSettings(webView: WebView) {
        webView.evaluateJavascript(MAP_CACHE_SETTINGS_SCRIPT, null)
    }

    /**
     * Installs a capture-phase submit listener that passes the username and password field values
     * to PrivaRelNative.captureExistingLogin. It does not cancel the submission, so the page's own
     * login proceeds.
     */
    fun installNativeLoginCapture(webView: WebView) {
        webView.evaluateJavascript(NATIVE_LOGIN_CAPTURE_SCRIPT, null)
    }

    /**
     * Reapplies the CSS and the burger-icon markup. The style element is found by id and its text
     * is overwritten, so repeat calls replace the rules instead of stacking them.
     */
    fun installUiAdjustments(webView: WebView) {
        webView.evaluateJavascript(UI_ADJUSTMENTS_SCRIPT, null)
    }

    /**
     * Fires one credentialed request to the auth endpoint and logs only the HTTP status or the
     * error name. The relative path resolves against the current page's origin.
     */
    fun runDebugAuthProbe(webView: WebView) {
        webView.evaluateJavascript(DEBUG_AUTH_PROBE_SCRIPT, null)
    }

    /**
     * Pushes the native recording state into the page through three channels: a window global, a
     * page function if it exists, and a DOM event. Page code that loads later can read whichever
     * of these it supports.
     */
    fun updateTrackState(webView: WebView, state: String) {
        // Any other value, such as "stopped", throws IllegalArgumentException before anything is
        // sent to the page.
        require(state in setOf("recording", "paused", "off"))
        // quote yields a double-quoted, escaped JavaScript string literal; "paused" becomes
        // "paused" with its quotes, ready to be inlined as the argument.
        val quotedState = JSONObject.quote(state)
        // The state is stored on window and the event is dispatched at once. The direct call is
        // retried every 250 ms up to 20 more times, about 5 s, while the page's setPrivaRelTrackState
        // is not yet defined.
        webView.evaluateJavascript(
            """
            (function(state) {
              window.__privaRelNativeTrackState = state;
              var attempt = 0;
              function applyState() {
                if (typeof window.setPrivaRelTrackState === 'function') { window.setPrivaRelTrackState(state); return; }
                if (attempt++ < 20) window.setTimeout(applyState, 250);
              }
              applyState();
              window.dispatchEvent(new CustomEvent('privarel:native-track-state', {detail:{state:state}}));
              return true;
            })($quotedState)
            """.trimIndent()
        ) { result ->
            if (state == "off") RecDebug.log("WEB_STATE_OFF")
        }
    }

    /**
     * Both Booleans are inlined as the literals true or false. If the controls script has not
     * defined __privaRelApplyNativeOfflineState yet, the values just wait on window, because that
     * script applies them itself when it installs.
     */
    fun updateAvailability(
        webView: WebView,
        serverAvailable: Boolean,
        trackRecordingAvailable: Boolean,
    ) {
        // The offline hook treats the server as down only when the stored value is exactly false,
        // so the order in which the two flags are written does not matter.
        webView.evaluateJavascript(
            """
            (function(serverAvailable, trackRecordingAvailable) {
              window.__privaRelServerAvailable = serverAvailable;
              window.__privaRelTrackRecordingAvailable = trackRecordingAvailable;
              if (typeof window.__privaRelApplyNativeOfflineState === 'function') window.__privaRelApplyNativeOfflineState();
              return true;
            })($serverAvailable,$trackRecordingAvailable)
            """.trimIndent(),
            null,
        )
    }

    /**
     * Shows or hides a single fixed-position GPS-waiting banner, identified by a fixed element id.
     * Repeating true keeps the one existing node, and false on an absent node does nothing.
     * Creating the banner needs document.body to exist.
     */
    fun updateGpsWaiting(webView: WebView, waiting: Boolean) {
        // waiting is inlined as a JavaScript boolean literal.
        webView.evaluateJavascript(
            """
            (function(waiting){var id='privarel-gps-waiting';var node=document.getElementById(id);if(!waiting){if(node)node.parentNode.removeChild(node);return true;}if(!node){node=document.createElement('div');node.id=id;node.textContent='Ожидание GPS…';node.style.cssText='position:fixed;left:50%;bottom:96px;transform:translateX(-50%);' +'z-index:5000;background:#173d2c;color:white;padding:10px 16px;border-radius:20px;' +'font:600 14px sans-serif;box-shadow:0 3px 12px rgba(0,0,0,.35)';document.body.appendChild(node);}return true;})($waiting)
            """.trimIndent(),
            null,
        )
    }

    /**
     * Centers the map at the given point and zoom. Doubles are inlined through Kotlin's toString,
     * so 55.75 becomes 55.75 in the script. The lookup covers only three globals, fewer than the
     * render script, and when none of them is a map the script returns false, which is ignored.
     */
    fun openMapLocation(webView: WebView, latitude: Double, longitude: Double, zoom: Int) {
        // The captured map is tried first and the two page globals after it, matching the start of
        // the render script's lookup order.
        webView.evaluateJavascript(
            "(function(lat,lon,zoom){var map=window.__privaRelLeafletMap||window.map||" +
                "window.leafletMap;if(map&&typeof map.setView==='function'){" +
                "map.setView([lat,lon],zoom);return true;}return false;})($latitude,$longitude,$zoom)",
            null,
        )
    }

    // Keeps every step-th point so at most about maxPoints remain, always ending with the last point.
    internal fun sample(points: List<TrackPointEntity>, maxPoints: Int = 5000): List<TrackPointEntity> {
        // Lists already within the limit are returned as the same instance, including an empty
        // list, so the last() calls below are only reached with a non-empty list.
        if (points.size <= maxPoints) return points
        // Example: 12002 points and maxPoints 5000 give 12002/5000 = 2.4004, so step = 3. Indices
        // 0, 3, …, 12000 are kept, which is 4001 points. Since index 12001 is not among them, it
        // is appended, for 4002.
        val step = ceil(points.size.toDouble() / maxPoints.toDouble()).toInt()
        // The copy into a mutable list is needed to append the last point. Because the stride
        // alone keeps at most maxPoints points, appending the last one can make the result
        // maxPoints + 1 long.
        return points.filterIndexed { index, _ -> index % step == 0 }.toMutableList().also { result ->
            if (result.lastOrNull() != points.last()) result.add(points.last())
        }
    }

    /**
     * The event is dispatched before any checks, so page listeners receive every payload, even one
     * that is not drawn. An empty point list leaves the previous polyline in place. The map is
     * looked up in this order: the captured map, then five globals, then a scan of all window
     * properties for an L.Map instance. The scan sits in try/catch because reading some window
     * properties can throw. The earlier layer is removed before a new one is added, so at most one
     * native track polyline exists, and the view is then fitted to it with 28px padding and a zoom
     * capped at 18.
     */
    private const val RENDER_SCRIPT = """function(payload) {
      window.dispatchEvent(new CustomEvent('privarel:native-track', { detail: payload }));
      if (!window.L || !payload.points.length) return false;
      var map = window.__privaRelLeafletMap || window.map || window.leafletMap || window.privarelMap || window.mainMap;
      if (!map) {
        try {
          Object.keys(window).some(function(key) {
            var value = window[key];
            if (value && window.L.Map && value instanceof window.L.Map) { map = value; return true; }
            return false;
          });
        } catch (_) {}
      }
      if (!map || typeof map.fitBounds !== 'function') return false;
      if (window.__privaRelNativeTrackLayer) map.removeLayer(window.__privaRelNativeTrackLayer);
      window.__privaRelNativeTrackLayer = window.L.polyline(payload.points, {
        color: '#F4B942', weight: 5, opacity: 0.95
      }).addTo(map);
      map.fitBounds(window.__privaRelNativeTrackLayer.getBounds(), { padding: [28, 28], maxZoom: 18 });
      return true;
    }"""

    /**
     * The typeof checks keep an undeclared currentUser or privarelAuthState from throwing. An
     * absent auth state is sent as the string 'undefined', and "defined" tells native whether
     * currentUser exists at all, apart from it being null. The install flag keeps reruns from
     * adding a second event listener, though each run still reports nothing new.
     */
    private const val AUTH_CHANGE_BRIDGE_SCRIPT = """
      (function() {
        if (window.__privaRelNativeAuthBridgeInstalled) return;
        window.__privaRelNativeAuthBridgeInstalled = true;
        function notifyNative(source) {
          var defined = typeof window.currentUser !== 'undefined';
          var user = defined ? window.currentUser : null;
          var authState = typeof window.privarelAuthState === 'undefined'
            ? 'undefined' : String(window.privarelAuthState);
          var userExists = !!user;
          var userIdExists = !!(user && user.id);
          console.log('PRIVAREL_GPS_DEBUG source=' + source +
            ' auth state=' + authState +
            ' currentUser exists=' + userExists+
            ' user id exists=' + userIdExists);
          if (window.PrivaRelNative && typeof window.PrivaRelNative.authChanged === 'function') {
            window.PrivaRelNative.authChanged(
              source, authState, defined, userExists, userIdExists,
              userIdExists ? String(user.id) : '',
              userExists && user.username ? String(user.username) : '',
              userExists && user.role ? String(user.role) : ''
            );
          }
        }
        window.addEventListener('privarel:auth-changed', function() {
          notifyNative('privarel:auth-changed');
        });
        notifyNative('bridge-installed');
      })();
    """

    /**
     * Date.now() makes every probe URL unique, and together with cache: 'no-store' this forces a
     * real network round trip. credentials: 'include' sends the WebView's cookies, so the status
     * reflects the live session.
     */
    private const val DEBUG_AUTH_PROBE_SCRIPT = """
      (function() {
        fetch('/api/auth/me?_privarel_native_probe=' + Date.now(), {
          credentials: 'include', cache: 'no-store'
        }).then(function(response) {
          console.log('PRIVAREL_GPS_DEBUG live auth probe status=' + response.status);
        }).catch(function(error) {
          console.log('PRIVAREL_GPS_DEBUG live auth probe failed=' +
            (error && error.name ? error.name : 'unknown'));
        });
      })();
    """

    /**
     * The regex matches /auth/logout only when followed by the end, '?' or '#', so a longer path
     * such as /auth/logout-all is not caught. Capture-phase listeners run before the page's
     * handlers. isRecording is called whenever PrivaRelNative exists, so the interface must expose
     * it.
     */
    private const val LOGOUT_GUARD_SCRIPT = """
      (function() {
        if (window.__privaRelLogoutGuardInstalled) return;
        window.__privaRelLogoutGuardInstalled = true;
        function isLogout(value) { return value && /\/auth\/logout(?:$|[?#])/i.test(value); }
        document.addEventListener('submit', function(event) {
          var action = event.target && event.target.action;
          if (isLogout(action) && window.PrivaRelNative && PrivaRelNative.isRecording()) {
            event.preventDefault(); PrivaRelNative.logoutBlocked();
          } else if (isLogout(action) && window.PrivaRelNative &&
                     typeof PrivaRelNative.logoutStarted === 'function') {
            PrivaRelNative.logoutStarted();
          }
        }, true);
        document.addEventListener('click', function(event) {
          var node = event.target && event.target.closest && event.target.closest('a[href]');
          if (node && isLogout(node.href) && window.PrivaRelNative && PrivaRelNative.isRecording()) {
            event.preventDefault(); PrivaRelNative.logoutBlocked();
          } else if (node && isLogout(node.href) && window.PrivaRelNative &&
                     typeof PrivaRelNative.logoutStarted === 'function') {
            PrivaRelNative.logoutStarted();
          }
        }, true);
      })();
    """

    /**
     * Both geolocation methods are wrapped to log each fix before handing it to the page's own
     * success callback. Error callbacks and options pass through untouched. The original's return
     * value is returned, so a watchPosition id still works with clearWatch. previous is scoped to
     * one wrapped call, so the interval is measured between callbacks of the same watch and is
     * always null for getCurrentPosition. The flag on the geolocation object keeps reruns from
     * wrapping twice.
     */
    private const val GPS_BASELINE_SCRIPT = """
      (function() {
        var geo = navigator.geolocation;
        if (!geo || geo.__privaRelBaseline) return;
        geo.__privaRelBaseline = true;
        ['getCurrentPosition', 'watchPosition'].forEach(function(name) {
          var original = geo[name].bind(geo);
          geo[name] = function(success, error, options) {
            var previous = null;
            return original(function(position) {
              var now = Date.now(), c = position.coords;
              console.log('PRIVAREL_GPS_DEBUG source=webview provider=not_exposed accuracy=' + c.accuracy +
                ' age_ms=' + (now - position.timestamp) + ' speed=' + c.speed + ' bearing=' + c.heading +
                ' latitude=' + c.latitude + ' longitude=' + c.longitude + ' timestamp=' + position.timestamp +
                ' callback_interval_ms=' + (previous === null ? 'null' : now - previous) +
                ' accepted=delegated_to_existing_handler reason=baseline_only');
              previous = now;
              if (success) success(position);
            }, error, options);
          };
        });
      })();
    """

    /**
     * Runs before any page script. It replaces window.L with a getter/setter, so whenever Leaflet
     * assigns L its map() factory is wrapped and every map built through L.map() is stored in
     * __privaRelLeafletMap. Maps built with new L.Map are not captured, which is why the render
     * script falls back to other globals and a window scan. The try/catch covers a window.L that
     * cannot be redefined.
     */
    private const val MAP_CAPTURE_SCRIPT = """
      (function() {
        if (window.__privaRelLeafletCaptureInstalled) return;
        window.__privaRelLeafletCaptureInstalled = true;
        var leafletValue = window.L;
        function wrap(value) {
          if (!value || typeof value.map !== 'function' || value.map.__privaRelWrapped) return;
          var originalMap = value.map;
          value.map = function() {
            var instance = originalMap.apply(this, arguments);
            window.__privaRelLeafletMap = instance;
            return instance;
          };
          value.map.__privaRelWrapped = true;
        }
        try {
          Object.defineProperty(window, 'L', {
            configurable: true,
            enumerable: true,
            get: function() { return leafletValue; },
            set: function(value) { leafletValue = value; wrap(value); }
          });
          wrap(leafletValue);
        } catch (_) {}
      })();
    """

    /**
     * Each wrapper is tagged so reruns never wrap twice, and the page's own function is kept under
     * __privaRelSite_<name>. Controls and offline state are reapplied on every auth change, so
     * functions the page replaces get wrapped again. The server counts as down only when
     * explicitly false, and undefined counts as available.
     */
    private const val NATIVE_TRACK_CONTROLS_SCRIPT = """
      (function() {
        if (!window.PrivaRelNative) return false;
        function installOne(name, nativeName) {
          var current = window[name];
          if (current && current.__privaRelNativeTrackWrapper) return;
          if (typeof current === 'function') window['__privaRelSite_' + name] = current;
          var wrapper = function() {
            if (typeof window.PrivaRelNative.recDebugEvent === 'function') {
              window.PrivaRelNative.recDebugEvent(name === 'startTrack' ? 'REC_CLICK' : 'STOP_REQUEST');
            }
            console.log('PRIVAREL_TRACK_DEBUG WebView ' + name + ' -> native');
            return window.PrivaRelNative[nativeName]();
          };
          wrapper.__privaRelNativeTrackWrapper = true;
          window[name] = wrapper;
        }
        window.__privaRelInstallNativeTrackControls = function() {
          installOne('startTrack', 'startTrack');
          installOne('stopTrack', 'stopTrack');
        };
        window.__privaRelApplyNativeOfflineState = function() {
          var recordingAvailable = !!window.__privaRelTrackRecordingAvailable;
          var serverAvailable = window.__privaRelServerAvailable !== false;
          window.checkPrivaRelTrackAuth = function() { return recordingAvailable; };
          if (!serverAvailable && recordingAvailable &&
              (window.privarelAuthState === 'loading' || window.privarelAuthState === 'error')) {
            window.privarelAuthState = 'offline';
          }
          var gpsButton = document.querySelector('#locate-me');
          if (gpsButton && !serverAvailable && recordingAvailable) {
            gpsButton.disabled = false;
            gpsButton.setAttribute('aria-disabled', 'false');
          }
        };
        var gpsButton = document.querySelector('#locate-me');
        if (gpsButton && !gpsButton.__privaRelOfflineGpsInstalled) {
          gpsButton.__privaRelOfflineGpsInstalled = true;
          gpsButton.addEventListener('click', function(event) {
            if (window.__privaRelServerAvailable !== false ||
                !window.__privaRelTrackRecordingAvailable) return;
            event.preventDefault();
            event.stopImmediatePropagation();
            if (!navigator.geolocation) {
              if (typeof window.showMapToast === 'function')
                window.showMapToast('Геолокация не поддерживается этим браузером');
              return;
            }
            navigator.geolocation.getCurrentPosition(function(position) {
              if (typeof window.showUserLocation === 'function') {
                window.showUserLocation(position, {initialCenter:true, openPopup:true});
              }
            }, function() {
              if (typeof window.showMapToast === 'function')
                window.showMapToast('Не удалось определить местоположение');
            }, {enableHighAccuracy:true, timeout:15000, maximumAge:5000});
          }, true);
        }
        window.__privaRelInstallNativeTrackControls();
        window.__privaRelApplyNativeOfflineState();
        if (!window.__privaRelNativeTrackAuthListenerInstalled) {
          window.__privaRelNativeTrackAuthListenerInstalled = true;
          window.addEventListener('privarel:auth-changed', function() {
            window.__privaRelInstallNativeTrackControls();
            window.__privaRelApplyNativeOfflineState();
          });
        }
        window.__privaRelNativeTrackControlsInstalled = true;
        return true;
      })();
    """

    /**
     * The layer source defaults to 'esri_imagery'. eachLayer visits every layer, and each tile URL
     * match overwrites the source, so the last matching layer wins. For example, an OSM layer
     * visited after an imagery layer yields 'osm'. If the native interface has
     * openMapCacheSettingsForLayer, the chosen source is passed to it; otherwise the generic
     * method is called without it.
     */
    private const val MAP_CACHE_SETTINGS_SCRIPT = """
      (function() {
        if (!window.PrivaRelNative ||
            typeof window.PrivaRelNative.openMapCacheSettings !== 'function') return false;
        var container = document.querySelector('#mobile-settings-content');
        if (!container) return false;
        var button = document.querySelector('#privarel-map-cache-settings');
        if (!button) {
          button = document.createElement('button');
          button.id = 'privarel-map-cache-settings';
          button.type = 'button';
          button.className = 'secondary';
          button.textContent = 'Кеш карты';
          button.addEventListener('click', function(event) {
            event.preventDefault();
            var source = 'esri_imagery';
            var map = window.__privaRelLeafletMap || window.map || window.leafletMap;
            if (map && typeof map.eachLayer === 'function') {
              map.eachLayer(function(layer) {
                var url = layer && layer._url ? String(layer._url) : '';
                if (url.indexOf('openstreetmap.org') >= 0) source = 'osm';
                if (url.indexOf('World_Imagery') >= 0) source = 'esri_imagery';
              });
            }
            if (typeof window.PrivaRelNative.openMapCacheSettingsForLayer === 'function') {
              window.PrivaRelNative.openMapCacheSettingsForLayer(source);
            } else {
              window.PrivaRelNative.openMapCacheSettings();
            }
          });
          var filters = container.querySelector('#filters');
          container.insertBefore(button, filters || container.firstChild);
        }
        return true;
      })();
    """

    /**
     * The action matches if '/auth/login' appears anywhere in it, and the listener runs in the
     * capture phase, before the page's own submit handlers. Both named fields must exist, and
     * missing values are sent as empty strings. The log line carries only a fixed message and
     * neither field value.
     */
    private const val NATIVE_LOGIN_CAPTURE_SCRIPT = """
      (function() {
        if (window.__privaRelNativeLoginCaptureInstalled) return;
        window.__privaRelNativeLoginCaptureInstalled = true;
        document.addEventListener('submit', function(event) {
          var form = event.target;
          var action = form ? String(form.action || '') : '';
          if (action.indexOf('/auth/login') < 0) return;
          var username = form.elements && form.elements.namedItem('username');
          var password = form.elements && form.elements.namedItem('password');
          if (!username || !password || !window.PrivaRelNative ||
              typeof PrivaRelNative.captureExistingLogin !== 'function') return;
          PrivaRelNative.captureExistingLogin(String(username.value || ''), String(password.value || ''));
          console.log('PRIVAREL_SYNC_DEBUG existing WebView login captured password_stored=false');
        }, true);
      })();
    """

    /**
     * Rebuilding the icon is triggered in three ways. The textContent setter is redefined on the
     * button itself, so text the page writes, which would wipe the icon spans, is followed by a
     * rebuild. A childList observer catches other child replacements. A capture-phase click
     * handler rebuilds after the page's click handler through setTimeout 0. When the button is not
     * there yet, a subtree observer waits for it and disconnects after the first init. Layout
     * rectangles are logged now and again at 600 ms, alongside one more init, to catch late layout
     * changes.
     */
    private const val UI_ADJUSTMENTS_SCRIPT = """
      (function() {
        var style = document.getElementById('privarel-android-ui-adjustments');
        if (!style) {
          style = document.createElement('style');
          style.id = 'privarel-android-ui-adjustments';
          (document.head || document.documentElement).appendChild(style);
        }
        style.textContent =
          '.leaflet-top.leaflet-right .leaflet-control-layers { margin-top: calc(126px + env(safe-area-inset-top, 0px)) !important; }\n' +
          '#mobile-menu-toggle {\n' +
          '  background: #16713a !important;\n' +
          '  background-color: #16713a !important;\n' +
          '  border-color: rgba(255,255,255,0.67) !important;\n' +
          '  width: 48px !important;\n' +
          '  height: 48px !important;\n' +
          '  min-width: 48px !important;\n' +
          '  min-height: 48px !important;\n' +
          '  border-radius: 50% !important;\n' +
          '  box-sizing: border-box !important;\n' +
          '  padding: 0 !important;\n' +
          '  font-size: 0 !important;\n' +
          '  line-height: 0 !important;\n' +
          '  color: transparent !important;\n' +
          '  overflow: hidden !important;\n' +
          '  user-select: none !important;\n' +
          '  position: fixed !important;\n' +
          '}\n' +
          '#mobile-menu-toggle:hover, #mobile-menu-toggle:active, #mobile-menu-toggle:focus, #mobile-menu-toggle:focus-visible,\n' +
          '#mobile-menu-toggle[aria-expanded="true"], #mobile-menu-toggle[aria-expanded="true"]:hover,\n' +
          '#mobile-menu-toggle[aria-expanded="true"]:active, #mobile-menu-toggle[aria-expanded="true"]:focus,\n' +
          '#mobile-menu-toggle[aria-expanded="true"]:focus-visible {\n' +
          '  background: #16713a !important;\n' +
          '  background-color: #16713a !important;\n' +
          '}\n' +
          '#mobile-menu-toggle::before, #mobile-menu-toggle::after { content: none !important; display: none !important; }\n' +
          '#mobile-menu-toggle .privarel-menu-icon {\n' +
          '  position: absolute !important;\n' +
          '  left: 50% !important;\n' +
          '  top: 50% !important;\n' +
          '  transform: translate(-50%, -50%) !important;\n' +
          '  width: 20px !important;\n' +
          '  height: 20px !important;\n' +
          '  display: flex !important;\n' +
          '  flex-direction: column !important;\n' +
          '  justify-content: center !important;\n' +
          '  align-items: center !important;\n' +
          '  gap: 4px !important;\n' +
          '  pointer-events: none !important;\n' +
          '  box-sizing: border-box !important;\n' +
          '  margin: 0 !important;\n' +
          '  padding: 0 !important;\n' +
          '}\n' +
          '#mobile-menu-toggle .privarel-menu-icon .privarel-line {\n' +
          '  display: block !important;\n' +
          '  position: static !important;\n' +
          '  width: 20px !important;\n' +
          '  height: 2px !important;\n' +
          '  min-height: 2px !important;\n' +
          '  max-height: 2px !important;\n' +
          '  background: #fff !important;\n' +
          '  border-radius: 1px !important;\n' +
          '  margin: 0 !important;\n' +
          '  padding: 0 !important;\n' +
          '  box-sizing: border-box !important;\n' +
          '  transform: none !important;\n' +
          '  transform-origin: center !important;\n' +
          '  opacity: 1 !important;\n' +
          '  transition: transform .2s ease, opacity .2s ease !important;\n' +
          '}\n' +
          '#mobile-menu-toggle[aria-expanded="true"] .privarel-menu-icon {\n' +
          '  display: block !important;\n' +
          '}\n' +
          '#mobile-menu-toggle[aria-expanded="true"] .privarel-menu-icon .privarel-line-1 {\n' +
          '  position: absolute !important;\n' +
          '  left: 0 !important;\n' +
          '  top: 9px !important;\n' +
          '  width: 20px !important;\n' +
          '  height: 2px !important;\n' +
          '  transform: rotate(45deg) !important;\n' +
          '  transform-origin: center !important;\n' +
          '}\n' +
          '#mobile-menu-toggle[aria-expanded="true"] .privarel-menu-icon .privarel-line-2 {\n' +
          '  display: none !important;\n' +
          '  opacity: 0 !important;\n' +
          '}\n' +
          '#mobile-menu-toggle[aria-expanded="true"] .privarel-menu-icon .privarel-line-3 {\n' +
          '  position: absolute !important;\n' +
          '  left: 0 !important;\n' +
          '  top: 9px !important;\n' +
          '  width: 20px !important;\n' +
          '  height: 2px !important;\n' +
          '  transform: rotate(-45deg) !important;\n' +
          '  transform-origin: center !important;\n' +
          '}\n' +
          '#map-search-toggle { display: grid !important; place-items: center !important; padding: 0 !important; }\n' +
          '#map-search-toggle .search-icon { position: relative !important; display: block !important; box-sizing: border-box !important; width: 16px !important; height: 16px !important; border: 2px solid #fff !important; border-radius: 50% !important; background: transparent !important; margin: 0 !important; transform: translate(-1px, -1px) !important; }\n' +
          '#map-search-toggle .search-icon::before { content: none !important; display: none !important; }\n' +
          '#map-search-toggle .search-icon::after { content: "" !important; position: absolute !important; left: 12px !important; top: 11px !important; right: auto !important; bottom: auto !important; width: 6px !important; height: 2px !important; background: #fff !important; border-radius: 1px !important; transform: rotate(45deg) !important; transform-origin: 0 50% !important; }\n' +
          '#track-control, .track-control-button { width: 44px !important; height: 44px !important; min-width: 44px !important; min-height: 44px !important; border-radius: 50% !important; display: grid !important; place-items: center !important; padding: 0 !important; box-sizing: border-box !important; }\n' +
          '.track-control-dot, #track-control .track-control-dot { width: 16px !important; height: 16px !important; min-width: 16px !important; min-height: 16px !important; border-radius: 50% !important; box-sizing: border-box !important; margin: 0 !important; }';

        function setupBurgerDom() {
          var btn = document.querySelector('#mobile-menu-toggle');
          if (!btn) return;
          var icon = btn.querySelector('.privarel-menu-icon');
          if (!icon) {
            icon = document.createElement('span');
            icon.className = 'privarel-menu-icon';
            icon.setAttribute('aria-hidden', 'true');
            icon.innerHTML =
              '<span class="privarel-line privarel-line-1"></span>' +
              '<span class="privarel-line privarel-line-2"></span>' +
              '<span class="privarel-line privarel-line-3"></span>';
            btn.appendChild(icon);
          }
        }

        function installBurgerInterceptor() {
          var btn = document.querySelector('#mobile-menu-toggle');
          if (!btn || btn.__privarelInterceptorInstalled) return;
          btn.__privarelInterceptorInstalled = true;
          var desc = Object.getOwnPropertyDescriptor(Node.prototype, 'textContent');
          try {
            Object.defineProperty(btn, 'textContent', {
              configurable: true,
              enumerable: true,
              get: function() {
                return desc && desc.get ? desc.get.call(this) : '';
              },
              set: function(val) {
                if (desc && desc.set) desc.set.call(this, val);
                setupBurgerDom();
              }
            });
          } catch (_) {}
          try {
            var observer = new MutationObserver(function() {
              setupBurgerDom();
            });
            observer.observe(btn, { childList: true });
          } catch (_) {}
          btn.addEventListener('click', function() {
            window.setTimeout(setupBurgerDom, 0);
          }, true);
        }

        function initBurger() {
          setupBurgerDom();
          installBurgerInterceptor();
        }

        initBurger();
        if (!document.querySelector('#mobile-menu-toggle')) {
          try {
            var bodyObserver = new MutationObserver(function() {
              if (document.querySelector('#mobile-menu-toggle')) {
                initBurger();
                bodyObserver.disconnect();
              }
            });
            bodyObserver.observe(document.body || document.documentElement, { childList: true, subtree: true });
          } catch (_) {}
        }

        function reportDiag() {
          function rect(el) {
            if (!el) return null;
            var r = el.getBoundingClientRect();
            return {
              top: Math.round(r.top),
              right: Math.round(r.right),
              bottom: Math.round(r.bottom),
              left: Math.round(r.left),
              width: Math.round(r.width),
              height: Math.round(r.height)
            };
          }
          var menu = document.querySelector('#mobile-menu-toggle');
          var menuIcon = document.querySelector('#mobile-menu-toggle .privarel-menu-icon');
          var search = document.querySelector('#map-search-toggle');
          var layers = document.querySelector('.leaflet-top.leaflet-right .leaflet-control-layers');
          var track = document.querySelector('#track-control') || document.querySelector('.track-control-button');
          var locate = document.querySelector('#locate-me');
          var diag = {
            innerWidth: window.innerWidth,
            innerHeight: window.innerHeight,
            devicePixelRatio: window.devicePixelRatio,
            visualViewport: window.visualViewport ? {
              width: Math.round(window.visualViewport.width),
              height: Math.round(window.visualViewport.height)
            } : null,
            menu: rect(menu),
            menuIcon: rect(menuIcon),
            search: rect(search),
            layers: rect(layers),
            track: rect(track),
            locate: rect(locate)
          };
          console.log('PRIVAREL_UI_DIAG ' + JSON.stringify(diag));
        }
        reportDiag();
        window.setTimeout(function() {
          initBurger();
          reportDiag();
        }, 600);
      })();
    """
}
