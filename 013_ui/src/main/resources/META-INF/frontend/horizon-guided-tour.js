// Places the guided tour shades, highlight and popover around the anchored element and keeps
// keyboard focus inside the popover while the tour runs.
const GAP = 8;

function part(tour, name) {
  return tour.querySelector('.guided-tour__' + name);
}

function place(element, left, top, width, height) {
  Object.assign(element.style, {
    left: left + 'px', top: top + 'px',
    width: Math.max(0, width) + 'px', height: Math.max(0, height) + 'px'
  });
}

function focusable(tour) {
  return Array.from(part(tour, 'popover').querySelectorAll(
    'button, [href], input, select, textarea, vaadin-button, [tabindex]:not([tabindex="-1"])'))
    .filter((element) => !element.hasAttribute('disabled') && !element.hidden);
}

window.HorizonGuidedTour = {
  activateFocusTrap(tour) {
    if (!tour || tour._horizonTrap) {
      return;
    }
    tour._horizonReturnFocus = document.activeElement;
    tour._horizonTrap = (event) => {
      if (event.key !== 'Tab') {
        return;
      }
      const items = focusable(tour);
      if (items.length === 0) {
        event.preventDefault();
        return;
      }
      const first = items[0];
      const last = items[items.length - 1];
      const active = document.activeElement;
      if (event.shiftKey && (active === first || !tour.contains(active))) {
        event.preventDefault();
        last.focus();
      } else if (!event.shiftKey && (active === last || !tour.contains(active))) {
        event.preventDefault();
        first.focus();
      }
    };
    document.addEventListener('keydown', tour._horizonTrap, true);
    requestAnimationFrame(() => part(tour, 'popover').focus());
  },

  releaseFocusTrap(tour) {
    if (!tour || !tour._horizonTrap) {
      return;
    }
    document.removeEventListener('keydown', tour._horizonTrap, true);
    tour._horizonTrap = null;
    if (tour._horizonReturnFocus && tour._horizonReturnFocus.focus) {
      tour._horizonReturnFocus.focus();
    }
  },

  position(tour, anchorId) {
    if (!tour) {
      return;
    }
    if (!tour._horizonResize) {
      // Follows window size changes while the tour is shown.
      tour._horizonResize = () => !tour.hidden && window.HorizonGuidedTour.position(tour, tour._horizonAnchor);
      window.addEventListener('resize', tour._horizonResize);
    }
    tour._horizonAnchor = anchorId;
    const anchor = anchorId ? document.querySelector('[data-tour-id="' + CSS.escape(anchorId) + '"]') : null;
    const popover = part(tour, 'popover');
    const arrow = part(tour, 'arrow');
    const viewportWidth = window.innerWidth;
    const viewportHeight = window.innerHeight;
    const shades = ['top', 'right', 'bottom', 'left'].map((side) => part(tour, 'shade--' + side));
    if (!anchor) {
      // A step without anchor shows a centered popover over one full shade.
      tour.classList.add('guided-tour--centered');
      place(shades[0], 0, 0, viewportWidth, viewportHeight);
      shades.slice(1).forEach((shade) => place(shade, 0, 0, 0, 0));
      place(part(tour, 'highlight'), 0, 0, 0, 0);
      popover.style.left = Math.max(GAP, (viewportWidth - popover.offsetWidth) / 2) + 'px';
      popover.style.top = Math.max(GAP, (viewportHeight - popover.offsetHeight) / 2) + 'px';
      arrow.hidden = true;
      return;
    }
    tour.classList.remove('guided-tour--centered');
    anchor.scrollIntoView({ block: 'nearest', inline: 'nearest' });
    const box = anchor.getBoundingClientRect();
    const left = box.left - GAP;
    const top = box.top - GAP;
    const right = box.right + GAP;
    const bottom = box.bottom + GAP;
    place(shades[0], 0, 0, viewportWidth, top);
    place(shades[1], right, top, viewportWidth - right, bottom - top);
    place(shades[2], 0, bottom, viewportWidth, viewportHeight - bottom);
    place(shades[3], 0, top, left, bottom - top);
    place(part(tour, 'highlight'), left, top, right - left, bottom - top);
    const below = viewportHeight - bottom >= popover.offsetHeight + GAP * 2 || top < popover.offsetHeight + GAP * 2;
    const popoverLeft = Math.min(Math.max(GAP, box.left), viewportWidth - popover.offsetWidth - GAP);
    const popoverTop = below ? bottom + GAP * 1.5 : top - popover.offsetHeight - GAP * 1.5;
    popover.style.left = Math.max(GAP, popoverLeft) + 'px';
    popover.style.top = Math.max(GAP, popoverTop) + 'px';
    arrow.hidden = false;
    arrow.dataset.placement = below ? 'bottom' : 'top';
    arrow.style.left = Math.min(Math.max(12, box.left + box.width / 2 - Math.max(GAP, popoverLeft)), popover.offsetWidth - 12) + 'px';
  }
};
