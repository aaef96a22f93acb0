// Invisible element that reports to the server whether the width available to it is narrower
// than minimumTableWidthRem.
class HorizonContentWidth extends HTMLElement {
  connectedCallback() {
    this.style.display = 'block';
    this.style.height = '0';
    this.style.overflow = 'hidden';
    this._observer = new ResizeObserver(() => this._report());
    this._observer.observe(this);
    this._report();
  }

  disconnectedCallback() {
    if (this._observer) {
      this._observer.disconnect();
    }
  }

  set minimumTableWidthRem(value) {
    this._minimum = Number(value);
    this._report();
  }

  get minimumTableWidthRem() {
    return this._minimum;
  }

  _report() {
    if (!this.isConnected || !this.$server || !(this._minimum > 0)) {
      return;
    }
    const rem = parseFloat(getComputedStyle(document.documentElement).fontSize) || 16;
    const compact = this.getBoundingClientRect().width < this._minimum * rem;
    if (compact !== this._compact) {
      this._compact = compact;
      this.$server.reportCompact(compact);
    }
  }
}

if (!customElements.get('horizon-content-width')) {
  customElements.define('horizon-content-width', HorizonContentWidth);
}
