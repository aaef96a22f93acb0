// Offline page: language, retry, and the app branding from offline-brand.json
// ({appId, title, lightLogo, darkLogo, jarvisLogo, tokens}); paths resolve against the site root.
(function () {
  var root = new URL('/', window.location.href);
  var english = !/^de\b/i.test(navigator.language || 'de');
  document.documentElement.lang = english ? 'en' : 'de';
  document.querySelectorAll('[data-de]').forEach(function (element) {
    element.textContent = element.getAttribute(english ? 'data-en' : 'data-de');
  });
  var retry = document.querySelector('.offline-retry');
  if (retry) {
    retry.addEventListener('click', function () { window.location.reload(); });
  }
  window.addEventListener('online', function () { window.location.reload(); });

  function themeLogo(brand) {
    var theme = document.documentElement.getAttribute('theme') || '';
    if (/\bjarvis\b/.test(theme)) {
      return brand.jarvisLogo || brand.darkLogo || brand.lightLogo;
    }
    var dark = /\bdark\b/.test(theme)
      || (!/\blight\b/.test(theme) && window.matchMedia && window.matchMedia('(prefers-color-scheme: dark)').matches);
    return dark ? brand.darkLogo || brand.lightLogo : brand.lightLogo;
  }

  fetch(new URL('horizon-theme/shell/offline-brand.json', root))
    .then(function (response) { return response.ok ? response.json() : Promise.reject(response.status); })
    .then(function (brand) {
      if (brand.tokens) {
        var link = document.createElement('link');
        link.rel = 'stylesheet';
        link.href = new URL(brand.tokens, root).href;
        document.head.appendChild(link);
      }
      if (brand.title) {
        document.title = brand.title + ' – Offline';
      }
      var logo = document.querySelector('.offline-logo');
      var path = themeLogo(brand);
      if (logo && path) {
        logo.src = new URL(path, root).href;
        logo.alt = brand.title || '';
        logo.hidden = false;
      }
    })
    .catch(function () {
      // Without branding the page still works.
    });
})();
