(function () {
  // Applies the stored theme preference (system, light, dark or jarvis) before the first paint.
  var preference = 'system';
  try {
    preference = (window.localStorage.getItem('horizon.theme.preference') || 'system').trim().toLowerCase();
  } catch (e) {
    // Storage blocked: follow the system.
  }
  var root = document.documentElement;
  if (preference === 'light' || preference === 'dark') {
    root.setAttribute('theme', preference);
    root.style.colorScheme = preference;
  } else if (preference === 'jarvis') {
    root.setAttribute('theme', 'dark jarvis');
    root.style.colorScheme = 'dark';
  }
})();
