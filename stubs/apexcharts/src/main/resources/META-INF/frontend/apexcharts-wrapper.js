// Stand-in for the Vaadin add-on com.github.appreciated:apexcharts, which no registry here serves.
// Draws the JSON options that the Java component ApexCharts puts in its "config" property.
import ApexCharts from 'apexcharts';

const style = document.createElement('style');
style.textContent = 'apex-charts-wrapper { display: block; }';
document.head.append(style);

// Formatters arrive as JavaScript source and become functions. var(--name) values are resolved
// against the element, because apexcharts computes shades from the colour value itself. A variable
// the page does not define is left out (a list holding one drops the whole list), so apexcharts
// uses its own default in its place.
function prepare(value, host, key) {
  if (Array.isArray(value)) {
    const items = value.map((item) => prepare(item, host));
    return items.includes(undefined) ? undefined : items;
  }
  if (value !== null && typeof value === 'object') {
    return Object.fromEntries(Object.entries(value)
      .map(([name, item]) => [name, prepare(item, host, name)])
      .filter(([, item]) => item !== undefined));
  }
  if (typeof value !== 'string') {
    return value;
  }
  return key === 'formatter' ? new Function(`return (${value});`)() : resolve(value, host);
}

function resolve(text, host) {
  const match = /^var\(\s*(--[\w-]+)\s*(?:,\s*(.+))?\)$/.exec(text);
  if (!match) {
    return text;
  }
  const value = getComputedStyle(host).getPropertyValue(match[1]).trim() || match[2]?.trim();
  if (!value || !CSS.supports('color', value)) {
    return value || undefined;
  }
  // The browser writes any colour syntax as rgb() or rgba(), which apexcharts can shade.
  const probe = document.createElement('span');
  probe.style.color = value;
  host.append(probe);
  const color = getComputedStyle(probe).color;
  probe.remove();
  return color;
}

class ApexChartsWrapper extends HTMLElement {
  connectedCallback() {
    // Flow sets the config before it attaches the element; the microtask also covers the reverse.
    queueMicrotask(() => this.isConnected && !this.chart && this.draw());
  }

  disconnectedCallback() {
    this.chart?.destroy();
    this.chart = undefined;
    this.canvas?.remove();
  }

  draw() {
    if (!this.config) {
      return;
    }
    this.canvas = document.createElement('div');
    this.append(this.canvas);
    this.chart = new ApexCharts(this.canvas, this.options());
    this.chart.render();
  }

  options() {
    const options = prepare(JSON.parse(this.config), this);
    // apexcharts 4 colours a distributed bar from colors[index] and ignores its own fillColor.
    const points = options.series?.length === 1 ? options.series[0].data : undefined;
    if (options.plotOptions?.bar?.distributed && !options.colors && points?.every((point) => point?.fillColor)) {
      options.colors = points.map((point) => point.fillColor);
    }
    return options;
  }

  // Called from the server after the config changed, e.g. a new x-axis range.
  updateConfigAndApply() {
    if (this.chart) {
      this.chart.updateOptions(this.options());
    } else if (this.isConnected) {
      this.draw();
    }
  }

  resetSeries(shouldUpdateChart, shouldResetZoom) {
    this.chart?.resetSeries(shouldUpdateChart, shouldResetZoom);
  }
}

if (!customElements.get('apex-charts-wrapper')) {
  customElements.define('apex-charts-wrapper', ApexChartsWrapper);
}
