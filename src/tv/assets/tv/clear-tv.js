// window.ClearTV: the launcher logic shared by tv/index.html (Android, TVNative bridge), the Samsung
// widget and the LG package. Every function the phone or TvActivity evaluates answers a plain object
// at once. State lives in localStorage under "tvmorph.*" and is shown on the page.
(function () {
  'use strict';

  const PRAYER = 'local.tvmorph.tv.prayer';
  // theme -> [background start, background end, accent]
  const THEMES = {
    blue: ['#0b1d3a', '#12366b', '#3d8bfd'], night: ['#05070d', '#141a2a', '#8ea2ff'],
    emerald: ['#062a1f', '#0b4d38', '#2ecc8f'], amber: ['#2a1a05', '#5a3a0a', '#ffb020'],
    violet: ['#1a0b2e', '#3a1a6b', '#a970ff'], ahly: ['#3a0000', '#8b0000', '#e53935'],
    zamalek: ['#2b2b2b', '#5a0d0d', '#ffffff'], barcelona: ['#0b1a4a', '#6b0f2a', '#edbb00'],
    madrid: ['#1a1a2e', '#3a3a5a', '#febe10'], egypt: ['#3a0a0a', '#111111', '#c8a200'],
    basketball: ['#2a1200', '#6b2e00', '#ff7a1a'], baseball: ['#0a1a33', '#2a3a55', '#e63946'],
    montreal: ['#2a0010', '#001a4d', '#af1e2d'], toronto: ['#1a0000', '#3a0a14', '#ce1141'],
    argentina: ['#0b2a4a', '#3a7fbf', '#75aadb'], portugal: ['#0a2a10', '#5a0a0a', '#ffd700'],
    ismaily: ['#2a2a00', '#5a4a00', '#ffd200'], 'king-salman': ['#062a1a', '#0b4d2e', '#c9a227'],
    'crown-prince': ['#0a1a2a', '#1a3a4a', '#d4af37'], nassr: ['#1a1a4a', '#3a3a00', '#ffd400'],
    hilal: ['#001a4a', '#0a3a8a', '#1e73e8'], ittihad: ['#111111', '#3a3000', '#f5c400'],
    'ahli-saudi': ['#00301a', '#0a5a33', '#1db954']
  };
  const IMAGE = /^data:image\/(png|jpeg);base64,[A-Za-z0-9+/=]+$/;
  const COLOUR = /^#[0-9a-fA-F]{6}$/;
  // TVNative methods offered as plain buttons: [method, answer kind]. "get" answers JSON text,
  // "arg" takes the text field, "app" takes the text field or else the last focused app.
  const TOOLS = [
    ['pairing', ''], ['deviceInfo', 'get'], ['wifiSettings', ''], ['deviceSettings', ''],
    ['storeSearch', 'arg'], ['returnSettings', ''], ['startup', ''], ['bootSettings', ''],
    ['lastInputJson', 'get'], ['inputsJson', 'get'], ['input', 'arg'], ['settingsJson', 'get'],
    ['saveSettings', 'arg'], ['maintenance', ''], ['appParentalState', 'app get'], ['appPin', 'app'],
    ['appUnlock', 'app'], ['appTime', 'app'], ['appLocks', ''], ['radioStatus', 'get'],
    ['radioToggle', ''], ['radioStop', ''], ['radioJson', 'get'], ['radio', 'arg'], ['browser', ''],
    ['iptvSettings', ''], ['iptv', ''], ['launch', 'app'], ['exit', '']
  ];

  let visible = true, timer = null, lastApp = '', slide = -1;

  function el(id) { return document.getElementById(id); }
  function text(id, value) { const e = el(id); if (e) e.textContent = value; }
  function native() { return window.TVNative || null; }
  function read(key, fallback) {
    try { const v = localStorage.getItem(key); return v === null ? fallback : JSON.parse(v); } catch (e) { return fallback; }
  }
  function write(key, value) { try { localStorage.setItem(key, JSON.stringify(value)); } catch (e) {} }
  function show(label, value) {
    text('out', label + '\n' + (typeof value === 'string' ? value : JSON.stringify(value, null, 2)));
  }

  // ---- apps ----
  const Catalog = {
    apps: [],
    load(done) {
      const n = native();
      if (n) try { Catalog.apps = JSON.parse(n.appsJson()) || []; } catch (e) { Catalog.apps = []; }
      render();
      if (typeof done === 'function') done();
      return { count: Catalog.apps.length };
    },
    get(id) { return Catalog.apps.find(a => a.id === id) || null; },
    launch(app) {
      const id = app && app.id ? app.id : String(app || '');
      const n = native();
      // On Android TvActivity checks the prayer break itself before opening
      if (n) { n.launch(id); return { sent: true }; }
      if (!Prayer.allowLaunch()) return { sent: false, error: 'Prayer break is active.' };
      if (id === PRAYER) { Prayer.open(); return { sent: true }; }
      return { sent: false, error: 'Launching needs the TV app.' };
    }
  };

  function ordered() {
    const pins = read('tvmorph.pins', []);
    const pinned = pins.map(id => Catalog.get(id)).filter(Boolean);
    return pinned.concat(Catalog.apps.filter(a => !pins.includes(a.id)));
  }

  function render() {
    const grid = el('grid');
    if (!grid) return;
    const focused = document.activeElement && document.activeElement.dataset ? document.activeElement.dataset.id : '';
    const pins = read('tvmorph.pins', []), cfg = read('tvmorph.config', {});
    // The Samsung and LG pages' search field narrows the tiles to names holding what was typed
    const search = el('search'), words = search ? search.value.trim().toLowerCase() : '';
    grid.textContent = '';
    ordered().filter(a => cfg.showPrayer !== false || a.id !== PRAYER).forEach(app => {
      if (words && !(app.name || app.id).toLowerCase().includes(words)) return;
      const b = document.createElement('button');
      b.className = 'tile'; b.dataset.id = app.id;
      const icon = document.createElement(app.icon && IMAGE.test(app.icon) ? 'img' : 'span');
      icon.className = 'icon';
      if (icon.tagName === 'IMG') { icon.src = app.icon; icon.alt = ''; } else icon.textContent = (app.name || app.id).charAt(0);
      const name = document.createElement('span');
      name.textContent = (pins.includes(app.id) ? '\u2605 ' : '') + (app.name || app.id);
      b.append(icon, name);
      b.addEventListener('click', () => Catalog.launch(app));
      b.addEventListener('focus', () => { lastApp = app.id; });
      grid.appendChild(b);
      if (app.id === focused) b.focus();
    });
  }

  // ---- look ----
  function applyConfig(cfg) {
    const root = document.documentElement.style, theme = THEMES[cfg.theme] || THEMES.blue;
    const pick = (v, d) => (COLOUR.test(v || '') ? v : d);
    const accent = pick(cfg.accent, theme[2]);
    root.setProperty('--bg1', pick(cfg.backgroundStart, theme[0]));
    root.setProperty('--bg2', pick(cfg.backgroundEnd, theme[1]));
    root.setProperty('--accent', accent);
    root.setProperty('--focus', pick(cfg.highlightColor, accent));
    root.setProperty('--text', pick(cfg.textColor, '#ffffff'));
    root.setProperty('--tint', pick(cfg.iconTint, accent));
    root.setProperty('--card', pick(cfg.cardColor, 'rgba(255,255,255,' + (cfg.glassOpacity || 18) / 100 + ')'));
    root.setProperty('--card-width', (cfg.cardWidth || 300) + 'px');
    root.setProperty('--title-size', 2.4 * (cfg.heroTitleSize || 100) / 100 + 'rem');
    root.setProperty('--subtitle-size', 1.2 * (cfg.heroSubtitleSize || 100) / 100 + 'rem');
    root.setProperty('--logo-size', 72 * (cfg.heroLogoSize || 100) / 100 + 'px');
    root.setProperty('--art-size', 160 * (cfg.heroArtSize || 100) / 100 + 'px');
    ['text', 'art', 'logo'].forEach(k => {
      const e = el(k === 'text' ? 'hero-text' : k);
      if (e) e.style.transform = 'translate(' + 4 * (cfg[k + 'OffsetX'] || 0) + 'px,' + 4 * (cfg[k + 'OffsetY'] || 0) + 'px)';
    });
    text('title', cfg.customTitle || 'Morph TV');
    text('subtitle', cfg.customSubtitle || '');
    ['logo', 'art'].forEach(k => {
      const e = el(k), v = cfg[k + 'Image'] || '';
      if (!e) return;
      e.hidden = !IMAGE.test(v);
      if (!e.hidden) e.src = v; else e.removeAttribute('src');
    });
    const clock = el('clock');
    if (clock) clock.hidden = cfg.showClock === false;
    text('theme', 'Theme: ' + (cfg.theme || 'blue'));
    slide = -1;
    tick();
    render();
  }

  function tick() {
    const clock = el('clock');
    if (clock) clock.textContent = new Date().toTimeString().slice(0, 5);
    const until = read('tvmorph.prayerBreakUntil', 0), left = until - Date.now();
    text('prayer-state', left > 0 ? 'Prayer break: ' + Math.ceil(left / 60000) + ' min left, apps wait.' : 'No prayer break.');
    text('prayer-toggle', left > 0 ? 'End prayer break' : 'Start 10-minute prayer break');
    // Background slideshow steps with the clock, so every tick agrees on the picture
    const cfg = read('tvmorph.config', {}), images = (cfg.backgroundImages || []).filter(i => IMAGE.test(i));
    const index = images.length === 0 ? -2 : cfg.slideshowEnabled && images.length > 1
      ? Math.floor(Date.now() / 1000 / (cfg.slideshowSeconds || 15)) % images.length : 0;
    if (index !== slide) {
      slide = index;
      document.body.style.backgroundImage = index < 0 ? '' : 'url("' + images[index] + '")';
    }
  }

  function run() {
    if (timer) clearInterval(timer);
    timer = visible ? setInterval(tick, 1000) : null;
    if (visible) tick();
  }

  // ---- focus and keys ----
  function openPanel() { const p = el('prayer'); return p && !p.hidden ? p : null; }

  function focusable(scope) {
    return Array.from((scope || document).querySelectorAll('button, input')).filter(e => !e.disabled && e.getClientRects().length > 0);
  }

  function focusDefault() {
    const first = focusable(openPanel())[0];
    if (first) { first.focus(); first.scrollIntoView({ block: 'nearest' }); }
    return { focused: first ? first.dataset.id || first.id || first.textContent : '' };
  }

  function move(dir) {
    const items = focusable(openPanel()), cur = document.activeElement;
    if (!items.includes(cur)) return focusDefault();
    const a = cur.getBoundingClientRect(), ax = a.left + a.width / 2, ay = a.top + a.height / 2;
    let best = null, bestScore = Infinity;
    items.forEach(e => {
      const b = e.getBoundingClientRect(), dx = b.left + b.width / 2 - ax, dy = b.top + b.height / 2 - ay;
      const along = dir === 'LEFT' ? -dx : dir === 'RIGHT' ? dx : dir === 'UP' ? -dy : dy;
      const across = dir === 'LEFT' || dir === 'RIGHT' ? Math.abs(dy) : Math.abs(dx);
      if (e === cur || along <= 0) return;
      if (along + 2 * across < bestScore) { bestScore = along + 2 * across; best = e; }
    });
    if (best) { best.focus(); best.scrollIntoView({ block: 'nearest' }); }
  }

  function activate() {
    const e = document.activeElement;
    if (!e || e === document.body) focusDefault();
    else if (e.tagName !== 'INPUT') e.click();
  }

  function back() {
    const alert = el('release-alert');
    if (openPanel()) { el('prayer').hidden = true; focusDefault(); return { handled: true }; }
    if (alert && !alert.hidden) { alert.hidden = true; focusDefault(); return { handled: true }; }
    const first = focusable()[0];
    if (first && document.activeElement !== first) { focusDefault(); return { handled: true }; }
    return { handled: false };
  }

  const Remote = {
    key(k) {
      const key = String(k || '').toUpperCase();
      if (['UP', 'DOWN', 'LEFT', 'RIGHT'].includes(key)) move(key);
      else if (key === 'ENTER' || key === 'OK') activate();
      else if (key === 'RETURN' || key === 'BACK') back();
      else if (key === 'HOME') {
        if (openPanel()) el('prayer').hidden = true;
        window.scrollTo(0, 0); focusDefault();
      } else if (key === 'PLAY' || key === 'PAUSE') {
        // The Samsung and LG pages play Morph TV Play's streams in their own video element
        const video = document.querySelector('video');
        if (!video || !video.currentSrc) return { sent: false, error: 'Nothing is playing.' };
        if (key === 'PLAY') video.play().catch(() => {}); else video.pause();
      } else return { sent: false, error: 'Key not supported here: ' + key };
      return { sent: true };
    },
    text(t) {
      const e = document.activeElement;
      if (!e || (e.tagName !== 'INPUT' && e.tagName !== 'TEXTAREA')) return { sent: false, error: 'Select a text field on the TV first.' };
      e.value = String(t).slice(0, 500);
      e.dispatchEvent(new Event('input', { bubbles: true }));
      return { sent: true };
    }
  };

  // ---- prayer break ----
  const Prayer = {
    allowLaunch() { return Date.now() >= read('tvmorph.prayerBreakUntil', 0); },
    open() {
      const p = el('prayer');
      if (!p) return { open: false };
      p.hidden = false; tick(); focusDefault();
      return { open: true };
    },
    setVisible(on) { visible = !!on; if (visible) Catalog.load(); run(); return { visible }; },
    toggle() {
      write('tvmorph.prayerBreakUntil', Prayer.allowLaunch() ? Date.now() + 600000 : 0);
      tick();
      return { allowLaunch: Prayer.allowLaunch() };
    }
  };

  // ---- family profiles (viewer ids as TVNative settings accept them: default | v[0-9a-z]+) ----
  function profiles() { return read('tvmorph.profiles', [{ id: 'default', name: 'Family' }]); }
  function familyState() {
    const active = read('tvmorph.activeProfile', 'default');
    return { profiles: profiles().map(p => ({ id: p.id, name: p.name, active: p.id === active })), active };
  }
  function selectProfile(p) {
    write('tvmorph.activeProfile', p.id);
    const n = native();
    if (n) n.saveSettings(JSON.stringify({ viewerId: p.id, viewerName: p.name }));
    text('profile', 'Profile: ' + p.name);
  }
  function familyAction(op, body) {
    body = body || {};
    const list = profiles();
    if (op === 'list') return familyState();
    if (op === 'create') {
      const name = String(body.name || '').trim().slice(0, 24);
      if (!name) return { error: 'Profile name is required.' };
      const p = { id: 'v' + Date.now().toString(36), name };
      list.push(p); write('tvmorph.profiles', list); selectProfile(p);
      return Object.assign(familyState(), { created: p });
    }
    if (op === 'select') {
      const p = list.find(x => x.id === body.id);
      if (!p) return { error: 'Unknown profile.' };
      selectProfile(p);
      return familyState();
    }
    return { error: 'Invalid profile operation.' };
  }

  // ---- theme packs: an installed pack is recorded by id ----
  function packStatus(id) {
    return read('tvmorph.themePacks', []).includes(id)
      ? { id, installed: true, state: 'installed', percent: 100 }
      : { id, installed: false, state: 'absent', percent: 0 };
  }
  function showPacks() { text('packs', 'Theme packs: ' + (read('tvmorph.themePacks', []).join(', ') || 'none')); }
  const ThemePacks = {
    command(request) {
      const id = String((request && request.id) || '');
      if (!/^[a-z0-9-]{1,40}$/.test(id)) return { installed: false, state: 'error', percent: 0, error: 'Unknown theme pack.' };
      const packs = read('tvmorph.themePacks', []);
      if (request.action === 'download' && !packs.includes(id)) { packs.push(id); write('tvmorph.themePacks', packs); }
      showPacks();
      return packStatus(id);
    },
    status(id) { return packStatus(String(id || '')); }
  };

  // ---- the ClearTV API ----
  window.ClearTV = {
    Catalog, Remote, Prayer, ThemePacks, back, focusDefault, familyAction,
    getRemoteState() {
      Catalog.load();
      return {
        apps: ordered().map(a => ({ id: a.id, name: a.name })),
        pins: read('tvmorph.pins', []),
        config: read('tvmorph.config', {}),
        profiles: familyState().profiles,
        activeProfile: familyState().active,
        themePacks: read('tvmorph.themePacks', []),
        language: read('tvmorph.language', 'en')
      };
    },
    applyRemoteConfig(cfg) {
      if (!cfg || typeof cfg !== 'object') return { applied: false, error: 'Config must be an object.' };
      write('tvmorph.config', cfg);
      applyConfig(cfg);
      return { applied: true };
    },
    setRemotePins(pins) {
      if (!Array.isArray(pins)) return { saved: false, error: 'Pins must be a list.' };
      const clean = pins.map(String).filter(id => /^[A-Za-z0-9_.-]{1,150}$/.test(id)).slice(0, 24);
      write('tvmorph.pins', clean);
      render();
      return { saved: true, pins: clean };
    },
    updateResult(info) {
      if (typeof info === 'string') try { info = JSON.parse(info); } catch (e) { info = {}; }
      const box = el('release-alert'), version = info && (info.version || info.file);
      if (!box) return { shown: false };
      box.hidden = !version || localStorage.getItem('tvmorph.updateAlerts') === 'off';
      if (!box.hidden) text('release-text', 'Update available: ' + version);
      return { shown: !box.hidden };
    }
  };

  window.MorphLocale = {
    set(lang) {
      const language = ['ar', 'en', 'fr', 'zh', 'ja'].includes(lang) ? lang : 'en';
      write('tvmorph.language', language);
      document.documentElement.lang = language;
      document.documentElement.dir = language === 'ar' ? 'rtl' : 'ltr';
      text('language', 'Language: ' + language);
      return { language };
    }
  };

  function call(method, kind) {
    const n = native(), field = el('arg');
    const arg = field ? field.value.trim() : '';
    try {
      if (!n || typeof n[method] !== 'function') return show(method, { error: 'TVNative is not available here.' });
      if (kind.includes('app') || kind.includes('arg')) {
        const value = arg || (kind.includes('app') ? lastApp : '');
        const answer = n[method](value);
        return show(method + '(' + value + ')', kind.includes('get') ? JSON.parse(answer) : 'sent');
      }
      const answer = n[method]();
      show(method + '()', kind.includes('get') ? JSON.parse(answer) : 'sent');
    } catch (e) { show(method, { error: String(e.message || e) }); }
  }

  function init() {
    const tools = el('tools');
    if (tools) TOOLS.forEach(([method, kind]) => {
      const b = document.createElement('button');
      b.textContent = method === 'pairing' ? 'pairing (connect phone)' : method;
      b.addEventListener('click', () => call(method, kind));
      tools.appendChild(b);
    });
    const toggle = el('prayer-toggle'), close = el('prayer-close');
    if (toggle) toggle.addEventListener('click', Prayer.toggle);
    if (close) close.addEventListener('click', back);
    const search = el('search');
    if (search) search.addEventListener('input', render);
    document.addEventListener('keydown', e => {
      const code = e.keyCode;
      const dir = { 37: 'LEFT', 38: 'UP', 39: 'RIGHT', 40: 'DOWN' }[code];
      if (dir) move(dir);
      else if (code === 13) { if (!e.repeat) activate(); }
      else if (code === 10009 || code === 461 || code === 27) back();
      else return;
      e.preventDefault();
    });
    // The Samsung widget carries the phone's settings in initial-config.js
    const initial = window.ClearTVInitial;
    if (initial && initial.settings && initial.revision !== read('tvmorph.initialRevision', '')) {
      write('tvmorph.initialRevision', initial.revision);
      write('tvmorph.config', initial.settings);
    }
    window.MorphLocale.set(read('tvmorph.language', 'en'));
    const active = profiles().find(p => p.id === read('tvmorph.activeProfile', 'default'));
    text('profile', 'Profile: ' + (active ? active.name : 'Family'));
    showPacks();
    applyConfig(read('tvmorph.config', {}));
    Catalog.load();
    run();
    focusDefault();
  }

  if (document.readyState === 'loading') document.addEventListener('DOMContentLoaded', init);
  else init();
})();
