// Exports a money flow graph as SVG or PNG. Menu items carry data-money-flow-export (svg|png)
// and data-money-flow-export-owner (the graph's element id); the visible stage's connection SVG
// and station cards are redrawn into one standalone SVG.
const SVG_NS = 'http://www.w3.org/2000/svg';

function escapeXml(text) {
  return String(text).replace(/[<>&"']/g, (c) => ({ '<': '&lt;', '>': '&gt;', '&': '&amp;', '"': '&quot;', "'": '&apos;' }[c]));
}

function visibleStage(graph) {
  return Array.from(graph.querySelectorAll('.money-flow-graph__stage'))
    .find((stage) => stage.offsetParent !== null || stage.getClientRects().length > 0);
}

function buildSvg(graph) {
  const stage = visibleStage(graph);
  if (!stage) {
    throw new Error('no visible graph');
  }
  const width = stage.offsetWidth;
  const height = stage.offsetHeight;
  const style = getComputedStyle(graph);
  const background = style.backgroundColor && style.backgroundColor !== 'rgba(0, 0, 0, 0)'
    ? style.backgroundColor : '#ffffff';
  const parts = [`<rect width="${width}" height="${height}" fill="${background}"/>`];
  const source = stage.querySelector('svg');
  if (source) {
    const copy = source.cloneNode(true);
    // Computed colours are written inline, since the stylesheet does not travel with the file.
    const originals = source.querySelectorAll('path, circle');
    copy.querySelectorAll('path, circle').forEach((element, index) => {
      const computed = getComputedStyle(originals[index]);
      element.setAttribute('stroke', computed.stroke);
      element.setAttribute('fill', computed.fill);
      element.setAttribute('stroke-width', computed.strokeWidth);
    });
    copy.querySelectorAll('animateMotion').forEach((element) => element.remove());
    parts.push(copy.innerHTML);
  }
  stage.querySelectorAll('.money-flow-graph__station, .money-flow-graph__heading').forEach((element) => {
    const x = element.offsetLeft;
    const y = element.offsetTop;
    const computed = getComputedStyle(element);
    if (element.classList.contains('money-flow-graph__station')) {
      const name = element.querySelector('.money-flow-graph__name');
      parts.push(`<rect x="${x}" y="${y}" width="${element.offsetWidth}" height="${element.offsetHeight}" rx="10"`
        + ` fill="${computed.backgroundColor}" stroke="${computed.borderTopColor}"/>`);
      parts.push(`<text x="${x + 12}" y="${y + element.offsetHeight / 2 + 5}" font-family="sans-serif" font-size="14"`
        + ` fill="${computed.color}">${escapeXml(name ? name.textContent : element.title)}</text>`);
    } else {
      parts.push(`<text x="${x}" y="${y + 14}" font-family="sans-serif" font-size="12" font-weight="600"`
        + ` fill="${computed.color}">${escapeXml(element.textContent)}</text>`);
    }
  });
  return { width, height, markup: `<svg xmlns="${SVG_NS}" width="${width}" height="${height}" viewBox="0 0 ${width} ${height}">${parts.join('')}</svg>` };
}

function fileName(graph, extension) {
  const title = (graph.getAttribute('data-export-title') || '').trim()
    .replace(/[^\p{L}\p{N}]+/gu, '-').replace(/^-+|-+$/g, '');
  return (title || 'money-flow') + '.' + extension;
}

function download(blob, name) {
  const url = URL.createObjectURL(blob);
  const link = document.createElement('a');
  link.href = url;
  link.download = name;
  document.body.appendChild(link);
  link.click();
  link.remove();
  setTimeout(() => URL.revokeObjectURL(url), 1000);
}

function toPng(svg) {
  return new Promise((resolve, reject) => {
    const image = new Image();
    image.onload = () => {
      const scale = window.devicePixelRatio > 1 ? 2 : 1;
      const canvas = document.createElement('canvas');
      canvas.width = svg.width * scale;
      canvas.height = svg.height * scale;
      const context = canvas.getContext('2d');
      context.scale(scale, scale);
      context.drawImage(image, 0, 0);
      canvas.toBlob((blob) => (blob ? resolve(blob) : reject(new Error('png'))), 'image/png');
    };
    image.onerror = reject;
    image.src = 'data:image/svg+xml;charset=utf-8,' + encodeURIComponent(svg.markup);
  });
}

async function exportGraph(graph, format) {
  const error = graph.querySelector('.money-flow-graph__export-error');
  if (error) {
    error.hidden = true;
  }
  try {
    const svg = buildSvg(graph);
    const blob = format === 'png'
      ? await toPng(svg)
      : new Blob([svg.markup], { type: 'image/svg+xml' });
    download(blob, fileName(graph, format));
  } catch (e) {
    if (error) {
      error.hidden = false;
    }
  }
}

if (!window.__horizonMoneyFlowExport) {
  window.__horizonMoneyFlowExport = true;
  // Context menu items are rendered in an overlay outside the graph, so the handler is delegated
  // to the document.
  document.addEventListener('click', (event) => {
    const item = event.composedPath().find((node) => node instanceof Element && node.hasAttribute('data-money-flow-export'));
    if (!item) {
      return;
    }
    const graph = document.getElementById(item.getAttribute('data-money-flow-export-owner'));
    if (graph) {
      exportGraph(graph, item.getAttribute('data-money-flow-export'));
    }
  }, true);
}
