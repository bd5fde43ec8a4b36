// The LG package's additions to window.ClearTV (clear-tv.js), for what the phone evaluates over the
// TV's DevTools (LgControl, LgActions): webOS.fetchAppId() and window.MorphLG, ClearTV.LGApps (pins,
// open) and MorphMedia.action, the IPTV account kept on the TV. State lives in localStorage under
// "tvmorph.*" and is shown on the page.
(function () {
  'use strict';

  const APP = 'com.zainbot.morphtv.preview', VERSION = '0.1.11', PRAYER = 'local.tvmorph.tv.prayer';

  function el(id) { return document.getElementById(id); }
  function read(key, fallback) {
    try { const v = localStorage.getItem(key); return v === null ? fallback : JSON.parse(v); } catch (e) { return fallback; }
  }
  function write(key, value) { try { localStorage.setItem(key, JSON.stringify(value)); } catch (e) {} }

  // webOSTV.js is not bundled: the app id is the TV's PalmSystem identifier, or else the folder the
  // TV installed the package in (.../applications/<id>/index.html).
  window.webOS = window.webOS || {
    fetchAppId() {
      if (window.PalmSystem && PalmSystem.identifier) return String(PalmSystem.identifier).split(' ')[0];
      const parts = location.pathname.split('/');
      return decodeURIComponent(parts[parts.length - 2] || '');
    }
  };
  window.MorphLG = { id: APP, version: VERSION };

  // Without TVNative the page's own tiles are its catalog: the prayer break.
  if (!window.TVNative) ClearTV.Catalog.apps = [{ id: PRAYER, name: 'Prayer times' }];

  // The TV's apps come from its application manager over the Luna bus, through the
  // PalmServiceBridge the webOS web runtime gives the page; done(answer) on returnValue true,
  // failed(answer) otherwise.
  const calls = new Set();
  function luna(method, parameters, done, failed) {
    const bridge = new PalmServiceBridge();
    calls.add(bridge);
    bridge.onservicecallback = message => {
      calls.delete(bridge);
      let answer = {};
      try { answer = JSON.parse(message); } catch (e) {}
      (answer.returnValue === true ? done : failed)(answer);
    };
    bridge.call('luna://com.webos.applicationManager/' + method, JSON.stringify(parameters));
  }
  const Catalog = ClearTV.Catalog, load = Catalog.load, launch = Catalog.launch;
  if (!window.TVNative && window.PalmServiceBridge) {
    Catalog.load = function (done) {
      const own = [{ id: PRAYER, name: 'Prayer times' }];
      luna('listApps', {}, answer => {
        Catalog.apps = own.concat((answer.apps || []).filter(a => a.id !== APP && a.visible !== false)
          .map(a => ({ id: a.id, name: a.title || a.id })));
        load(done);
      }, () => { Catalog.apps = own; load(done); });
      return { count: Catalog.apps.length };
    };
    Catalog.launch = function (app) {
      const id = app && app.id ? app.id : String(app || '');
      if (id === PRAYER) return launch(app);
      if (!ClearTV.Prayer.allowLaunch()) return { sent: false, error: 'Prayer break is active.' };
      luna('launch', { id }, () => {}, answer => show('Could not open ' + id + ': ' + (answer.errorText || 'no answer')));
      return { sent: true };
    };
  }

  ClearTV.LGApps = {
    pins(ids) { return ClearTV.setRemotePins(ids); },
    open(id) {
      const app = ClearTV.Catalog.get(String(id || ''));
      return app ? ClearTV.Catalog.launch(app) : { sent: false, error: 'App not found on the TV.' };
    }
  };

  // The phone turns update alerts off when it connects.
  document.addEventListener('DOMContentLoaded', () => {
    const alert = el('release-alert');
    if (alert && localStorage.getItem('tvmorph.updateAlerts') === 'off') alert.hidden = true;
    show();
  });

  // ---- IPTV: one account (xtream or m3u), its settings, watch progress and history ----
  function show(line) {
    const account = read('tvmorph.iptv', null), e = el('media-state');
    if (e) e.textContent = (account ? 'Account: ' + (account.name || account.server) + ' (' + account.type + ')' : 'No IPTV account.')
      + '\nHistory: ' + read('tvmorph.iptvHistory', []).length + ' · Progress: ' + Object.keys(read('tvmorph.iptvProgress', {})).length
      + (line ? '\n' + line : '');
  }

  function api(account, action, extra) {
    const query = 'username=' + encodeURIComponent(account.username) + '&password=' + encodeURIComponent(account.password)
      + (action ? '&action=' + action : '') + (extra || '');
    return fetch(account.server.replace(/\/+$/, '') + '/player_api.php?' + query).then(r => {
      if (!r.ok) throw new Error('The provider answered HTTP ' + r.status + '.');
      return r.json();
    });
  }

  function playlist(account) {
    return fetch(account.server).then(r => r.text()).then(body => {
      if (!body.startsWith('#EXTM3U')) throw new Error('This is not an M3U playlist.');
      const items = [];
      body.split(/\r?\n/).forEach(line => {
        const info = /^#EXTINF:([^,]*),(.*)$/.exec(line), group = info && /group-title="([^"]*)"/.exec(info[1]);
        if (info) items.push({ id: String(items.length + 1), name: info[2].trim(), category: group ? group[1] : '' });
        else if (line && !line.startsWith('#') && items.length && !items[items.length - 1].url) items[items.length - 1].url = line.trim();
      });
      return items;
    });
  }

  function need() {
    const account = read('tvmorph.iptv', null);
    if (!account) throw new Error('Connect an IPTV account first.');
    return account;
  }

  // The short guide's titles and descriptions come in Base64; text that is not stays as it is.
  function decode(text) {
    try { return decodeURIComponent(escape(atob(text))); } catch (e) { return String(text || ''); }
  }

  const KIND = { live: 'live', vod: 'vod', series: 'series' };
  const Media = {
    connect(b) {
      const type = b.type || 'xtream', server = String(b.server || '').trim();
      if (!/^https?:\/\/[^\s]+$/.test(server)) throw new Error('Enter the provider address (http or https).');
      if (type !== 'xtream' && type !== 'm3u') throw new Error('Only Xtream and M3U accounts are supported on LG.');
      const account = { type, server, username: String(b.username || ''), password: String(b.password || ''), name: String(b.name || '') };
      const check = type === 'm3u' ? playlist(account) : api(account).then(r => {
        if (!r.user_info || String(r.user_info.auth) !== '1') throw new Error('The provider refused this account.');
      });
      return check.then(() => { write('tvmorph.iptv', account); return { connected: true, name: account.name || server }; });
    },
    clear() {
      ['tvmorph.iptv', 'tvmorph.iptvProgress', 'tvmorph.iptvHistory'].forEach(k => localStorage.removeItem(k));
      return { cleared: true };
    },
    summary() {
      const account = read('tvmorph.iptv', null);
      return { connected: !!account, name: account ? account.name || account.server : '', type: account ? account.type : '',
        history: read('tvmorph.iptvHistory', []).length, progress: Object.keys(read('tvmorph.iptvProgress', {})).length };
    },
    open() { const e = el('media-state'); if (e) e.scrollIntoView(); return { opened: true }; },
    categories(b) {
      const account = need(), kind = KIND[b.kind] || 'live';
      if (account.type === 'm3u') return playlist(account).then(items => ({
        items: Array.from(new Set(items.map(i => i.category))).map(name => ({ id: name, name: name || 'Other' })) }));
      return api(account, 'get_' + kind + '_categories').then(rows => ({
        items: rows.map(r => ({ id: String(r.category_id), name: r.category_name })) }));
    },
    list(b) {
      const account = need(), kind = KIND[b.kind] || 'live', category = b.category === undefined ? null : String(b.category);
      if (account.type === 'm3u') return playlist(account).then(items => ({
        items: items.filter(i => category === null || i.category === category).map(i => ({ id: i.id, name: i.name })) }));
      const action = kind === 'live' ? 'get_live_streams' : kind === 'vod' ? 'get_vod_streams' : 'get_series';
      return api(account, action, category === null ? '' : '&category_id=' + encodeURIComponent(category)).then(rows => ({
        items: rows.map(r => ({ id: String(r.stream_id || r.series_id), name: r.name, icon: r.stream_icon || r.cover || '' })) }));
    },
    details(b) {
      const account = need(), id = String(b.id || '');
      if (account.type === 'm3u') return playlist(account).then(items => items.find(i => i.id === id) || { error: 'Not in the playlist.' });
      return b.kind === 'series' ? api(account, 'get_series_info', '&series_id=' + encodeURIComponent(id))
        : api(account, 'get_vod_info', '&vod_id=' + encodeURIComponent(id));
    },
    epg(b) {
      const account = need();
      if (account.type === 'm3u') return { items: [] };
      return api(account, 'get_short_epg', '&stream_id=' + encodeURIComponent(String(b.id || ''))).then(r => ({
        items: (r.epg_listings || []).slice(0, 32).map(e => ({ title: decode(e.title), description: decode(e.description),
          start: Number(e.start_timestamp), stop: Number(e.stop_timestamp) })) }));
    },
    refresh() {
      const account = need();
      return (account.type === 'm3u' ? playlist(account) : api(account, 'get_live_categories')).then(rows => ({ refreshed: true, count: rows.length }));
    },
    play(b) {
      const account = need(), id = String(b.id || ''), kind = KIND[b.kind] || 'live';
      const url = account.type === 'm3u' ? playlist(account).then(items => (items.find(i => i.id === id) || {}).url)
        : Promise.resolve(account.server.replace(/\/+$/, '') + '/' + (kind === 'vod' ? 'movie' : kind) + '/'
          + encodeURIComponent(account.username) + '/' + encodeURIComponent(account.password) + '/' + id + (kind === 'live' ? '.m3u8' : '.mp4'));
      return url.then(src => {
        if (!src) throw new Error('Not in the playlist.');
        const video = el('media-video');
        if (video) { video.hidden = false; video.src = src; video.play().catch(() => {}); }
        const history = read('tvmorph.iptvHistory', []).filter(h => h.id !== id);
        history.unshift({ id, kind, name: String(b.name || id), at: Date.now() });
        write('tvmorph.iptvHistory', history.slice(0, 50));
        return { playing: true, id, name: String(b.name || id) };
      });
    },
    progress(b) {
      const progress = read('tvmorph.iptvProgress', {});
      (Array.isArray(b.items) ? b.items : []).forEach(i => { if (i && i.id !== undefined) progress[String(i.id)] = Number(i.position) || 0; });
      write('tvmorph.iptvProgress', progress);
      return { saved: true, progress };
    },
    clearProgress() { localStorage.removeItem('tvmorph.iptvProgress'); return { cleared: true }; },
    history() { return { items: read('tvmorph.iptvHistory', []) }; },
    settings() { return { settings: read('tvmorph.iptvSettings', {}) }; },
    saveSettings(b) {
      const settings = b.settings && typeof b.settings === 'object' ? b.settings : {};
      write('tvmorph.iptvSettings', settings);
      return { saved: true, settings };
    }
  };

  window.MorphMedia = {
    // Always a promise of a plain object; a failure rejects with its message.
    action(name, body) {
      return new Promise(resolve => {
        if (!Object.prototype.hasOwnProperty.call(Media, name)) throw new Error('Unknown IPTV action: ' + name);
        resolve(Media[name](body || {}));
      }).then(result => { show(name + ': ' + JSON.stringify(result).slice(0, 200)); return result; });
    }
  };
})();
