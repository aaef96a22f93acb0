(function () {
  // Applies the stored sidebar state (expanded, compact or hidden) before the first paint.
  var value = 'expanded';
  try {
    var stored = (window.localStorage.getItem('__HORIZON_SIDEBAR_STORAGE_KEY__') || '').trim().toLowerCase();
    if (stored === 'compact' || stored === 'hidden') {
      value = stored;
    }
  } catch (e) {
    // Storage blocked: keep the expanded default.
  }
  document.documentElement.setAttribute('data-horizon-sidebar-preference', value);
})();
