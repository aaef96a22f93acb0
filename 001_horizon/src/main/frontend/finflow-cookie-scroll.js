// While the fixed cookie notice is shown (data-finflow-cookie-scroll="true" on the UI element),
// its height is published as --finflow-cookie-notice-offset, so pages reserve room for it and
// scrolled-to targets (data-finflow-scroll-route roots, fragments) are not hidden beneath it.
function update() {
  const body = document.body;
  const notice = document.querySelector('.finflow-cookie-notice');
  const active = body.getAttribute('data-finflow-cookie-scroll') === 'true'
    && notice && !notice.hidden && notice.offsetParent !== null;
  const offset = active ? Math.ceil(notice.getBoundingClientRect().height) : 0;
  document.documentElement.style.setProperty('--finflow-cookie-notice-offset', offset + 'px');
  if (notice && !observed.has(notice)) {
    observed.add(notice);
    resizeObserver.observe(notice);
  }
}

const observed = new WeakSet();
const resizeObserver = new ResizeObserver(update);
new MutationObserver(update).observe(document.body, {
  subtree: true,
  childList: true,
  attributes: true,
  attributeFilter: ['data-finflow-cookie-scroll', 'data-finflow-scroll-route', 'hidden']
});
update();
