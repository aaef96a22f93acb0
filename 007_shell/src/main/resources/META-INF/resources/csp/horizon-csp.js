// Strict CSP shim: runs first in <head> with the page nonce and hands that nonce to every script,
// style and stylesheet link the page creates later, so they load under the nonce-based policy.
(function () {
  var script = document.currentScript;
  var nonce = script && (script.nonce || script.getAttribute('nonce'));
  if (!nonce || window.__horizonCspNonce) {
    return;
  }
  window.__horizonCspNonce = nonce;
  var tags = { script: true, style: true, link: true };
  var createElement = Document.prototype.createElement;
  Document.prototype.createElement = function (tagName) {
    var element = createElement.apply(this, arguments);
    if (typeof tagName === 'string' && tags[tagName.toLowerCase()]) {
      element.setAttribute('nonce', nonce);
    }
    return element;
  };
})();
