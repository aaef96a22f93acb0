(function () {
  // Marks installed (standalone) sessions with a cookie and, when such an app comes back to the
  // foreground, reloads after a new server revision or an expired session.
  var standalone = window.navigator.standalone === true
    || (window.matchMedia && window.matchMedia('(display-mode: standalone)').matches);
  var secure = window.location.protocol === 'https:' ? '; Secure' : '';
  document.cookie = 'horizon.pwa.standalone=' + (standalone ? 'true; Max-Age=31536000' : '; Max-Age=0')
    + '; Path=/; SameSite=Lax' + secure;
  if (!standalone || !window.fetch) {
    return;
  }
  var revision = null;
  function probe() {
    fetch('/pwa/session-status', { credentials: 'same-origin', cache: 'no-store' })
      .then(function (response) {
        if (response.status === 401) {
          // Only a session that was valid at an earlier probe has expired; public pages stay.
          if (revision !== null) {
            window.location.reload();
          }
          return;
        }
        var current = response.headers.get('X-Horizon-Revision');
        if (revision !== null && current && current !== revision) {
          window.location.reload();
          return;
        }
        revision = current || revision;
      })
      .catch(function () {
        // Offline: the service worker serves the offline page on the next navigation.
      });
  }
  probe();
  document.addEventListener('visibilitychange', function () {
    if (document.visibilityState === 'visible') {
      probe();
    }
  });
})();
