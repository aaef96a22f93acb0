// Lets the user pick a local pension export, decodes it in the browser and sends the value rows
// (a JSON array) to the server with $server.receive. The file is either that JSON array itself or
// a password-protected envelope {"salt","iv","iterations","data"} (base64; PBKDF2-SHA-256 key,
// AES-GCM) whose decrypted text is the array. Nothing leaves the browser except the rows.
const MAX_BYTES = 100000;

function base64(text) {
  return Uint8Array.from(atob(text), (character) => character.charCodeAt(0));
}

async function decrypt(envelope, password) {
  const material = await crypto.subtle.importKey('raw', new TextEncoder().encode(password), 'PBKDF2', false, ['deriveKey']);
  const key = await crypto.subtle.deriveKey(
    { name: 'PBKDF2', hash: 'SHA-256', salt: base64(envelope.salt), iterations: envelope.iterations || 250000 },
    material, { name: 'AES-GCM', length: 256 }, false, ['decrypt']);
  const plain = await crypto.subtle.decrypt({ name: 'AES-GCM', iv: base64(envelope.iv) }, key, base64(envelope.data));
  return new TextDecoder().decode(plain);
}

class HorizonPensionFile extends HTMLElement {
  static get observedAttributes() {
    return ['labels', 'disabled'];
  }

  connectedCallback() {
    if (!this._rendered) {
      this._render();
    }
    this._update();
  }

  attributeChangedCallback() {
    if (this._rendered) {
      this._update();
    }
  }

  get labels() {
    try {
      return JSON.parse(this.getAttribute('labels') || '{}');
    } catch (e) {
      return {};
    }
  }

  _render() {
    this._rendered = true;
    this.classList.add('horizon-pension-file');
    this.innerHTML = `
      <div class="horizon-pension-file__row">
        <span class="horizon-pension-file__label" data-label="file"></span>
        <input class="horizon-pension-file__input" type="file" accept=".json,application/json" hidden>
        <button type="button" class="horizon-pension-file__choose"></button>
        <span class="horizon-pension-file__name"></span>
      </div>
      <label class="horizon-pension-file__row">
        <span class="horizon-pension-file__label" data-label="password"></span>
        <input class="horizon-pension-file__password" type="password" autocomplete="off">
      </label>
      <label class="horizon-pension-file__reveal"><input type="checkbox"> <span data-label="reveal"></span></label>
      <button type="button" class="horizon-pension-file__open" data-label="open"></button>
      <p class="horizon-pension-file__status" role="status"></p>
      <div class="horizon-pension-file__error" role="alert" hidden>
        <strong data-label="errorTitle"></strong> <span class="horizon-pension-file__error-text"></span>
      </div>`;
    this._file = this.querySelector('.horizon-pension-file__input');
    this._password = this.querySelector('.horizon-pension-file__password');
    this._choose = this.querySelector('.horizon-pension-file__choose');
    this._open = this.querySelector('.horizon-pension-file__open');
    this._choose.addEventListener('click', () => this._file.click());
    this._file.addEventListener('change', () => {
      this._showError(null);
      this._update();
    });
    this.querySelector('.horizon-pension-file__reveal input').addEventListener('change', (event) => {
      this._password.type = event.target.checked ? 'text' : 'password';
    });
    this._open.addEventListener('click', () => this._read());
  }

  _update() {
    const labels = this.labels;
    this.querySelectorAll('[data-label]').forEach((element) => {
      element.textContent = labels[element.dataset.label] || '';
    });
    const file = this._file.files[0];
    this._choose.textContent = (file ? labels.change : labels.choose) || '';
    this.querySelector('.horizon-pension-file__name').textContent = file ? file.name : (labels.empty || '');
    const disabled = this.hasAttribute('disabled') || this._busy;
    this._choose.disabled = disabled;
    this._open.disabled = disabled || !file;
  }

  _showError(message) {
    const box = this.querySelector('.horizon-pension-file__error');
    box.hidden = !message;
    this.querySelector('.horizon-pension-file__error-text').textContent = message || '';
  }

  async _read() {
    const labels = this.labels;
    const file = this._file.files[0];
    if (!file) {
      return;
    }
    if (file.size > MAX_BYTES * 4) {
      this._showError(labels.fileError);
      return;
    }
    this._busy = true;
    this._update();
    this._showError(null);
    const status = this.querySelector('.horizon-pension-file__status');
    status.textContent = labels.reading || '';
    try {
      let parsed = JSON.parse(await file.text());
      if (!Array.isArray(parsed)) {
        parsed = JSON.parse(await decrypt(parsed, this._password.value));
      }
      const payload = JSON.stringify(parsed);
      if (!Array.isArray(parsed) || new TextEncoder().encode(payload).length > MAX_BYTES) {
        throw new Error('invalid');
      }
      this._password.value = '';
      this.$server.receive(payload);
    } catch (e) {
      this._showError(labels.error);
    } finally {
      status.textContent = '';
      this._busy = false;
      this._update();
    }
  }
}

if (!customElements.get('horizon-pension-file')) {
  customElements.define('horizon-pension-file', HorizonPensionFile);
}
