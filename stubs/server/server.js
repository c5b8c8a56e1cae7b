// Stand-in for the app's backend, which can't be had (README.md names it under "Stand-ins"). One HTTPS origin
// answers every host name the client uses: the HTTP API under /api/, encrypted file storage
// (/api/storage, /storage/<id>), uploaded images (/uploads/<path>) and socket.io for Engine.IO v3
// clients at /socket.io/. All state is in memory and is lost on exit.
// Env: PORT (443), HOST (127.0.0.1), TLS_DIR (<repo>/target/tls: key.pem and cert.pem from tls.sh),
// MIN_CLIENT_VERSION (subscribe answers "update" to an older client), BLOCKED (comma-separated
// logins whose subscribe answers "blocked").
'use strict';
const https = require('https');
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');
const busboy = require('busboy');
const { Server } = require('socket.io');

const PORT = +(process.env.PORT || 443);
const HOST = process.env.HOST || '127.0.0.1';
const TLS_DIR = process.env.TLS_DIR || path.join(__dirname, '..', '..', 'target', 'tls');
const MIN_CLIENT_VERSION = +(process.env.MIN_CLIENT_VERSION || 0);
const BLOCKED = (process.env.BLOCKED || '').split(',').filter(Boolean);
const KEY_LIFE = 259200; // clients use and keep message keys for 72 h, so older queued copies are dropped
const LOGIN = /^[a-z0-9_]{5,32}$/;
// a plain 64x64 image for the placeholder photos under up/ (the default group, user and channel photo)
const PLACEHOLDER = Buffer.from('iVBORw0KGgoAAAANSUhEUgAAAEAAAABACAIAAAAlC+aJAAAAUElEQVR42u3PQQkAAAgEsOsfwq8BLGgE38JgBZbqeS0CAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICApcFadWB0tptwuEAAAAASUVORK5CYII=', 'base64');
const TYPES = { jpg: 'image/jpeg', jpeg: 'image/jpeg', png: 'image/png', gif: 'image/gif', webp: 'image/webp' };

const now = () => Math.floor(Date.now() / 1000);
const hex = n => crypto.randomBytes(n).toString('hex');
const sha256 = s => crypto.createHash('sha256').update(s, 'utf8').digest('hex').toUpperCase();
const hashPassword = (password, salt) => crypto.scryptSync(password, salt, 32).toString('hex');
const extension = (name, fallback) => (/\.([a-z0-9]+)$/.exec(String(name || '').toLowerCase()) || [0, fallback])[1];
const log = (...a) => console.log(new Date().toISOString().slice(11, 19), ...a);

const users = new Map();    // login -> user
const sessions = new Map(); // token -> session (one per device)
const channels = new Map(); // id -> channel
const comments = new Map(); // comment id -> { article, comment }
const storage = new Map();  // storage id -> Buffer
const uploads = new Map();  // uploads path -> { type, data }
const watchers = new Map(); // login -> sockets that asked for that login's updates
const statuses = new Map(); // "author|id|reporter" -> best delivery status relayed
let nextChannelId = 1;
let nextCommentId = 1;
let nextArticle = 1;

const user = login => users.get(String(login == null ? '' : login).toLowerCase().trim());
const channelByUrl = url => [...channels.values()].find(c => c.url === url);
const online = u => u.sockets.size > 0;

// ---------------------------------------------------------------- JSON the client reads

function profileJson(u, withDevices = true) {
  const p = { login: u.login, gag: false, name: u.name, about: u.about, photo: u.photo,
    status: online(u) ? 'online' : 'offline', lastSeen: online(u) ? now() : u.lastSeen };
  // a device is published once it has a message key
  if (withDevices) p.devices = [...u.devices.values()].filter(d => d.messageKey).map(d => ({
    publicKey: d.pub, messageKey: d.messageKey, messageKeySign: d.messageKeySign, messageKeyDate: d.messageKeyDate }));
  return p;
}

const infoJson = u => ({ type: 'information', login: u.login, timestamp: u.infoTs, params: { realname: u.name, story: u.about } });

const channelJson = (c, u) => ({ id: c.id, url: c.url, title: c.title, description: c.description, photo: c.photo,
  members: c.subscribers.size, canPost: !!u && c.owner === u.login, subscription: !!u && c.subscribers.has(u.login) });

function articleJson(a, u, withChannel) {
  const j = { link: a.link, meta: { title: a.title, description: a.description, image: a.image }, html: a.html,
    commentsCount: a.comments.length, date: a.date, views: a.views };
  if (withChannel) j.channel = channelJson(a.channel, u);
  return j;
}

function authorJson(login) {
  const u = user(login);
  return { login, name: u ? u.name : '', photo: u ? u.photo : 'up/user.png' };
}

function notificationJson(n) {
  const a = n.article;
  return { type: n.type, photo: a.image || a.channel.photo, link: `@${a.channel.url}/${a.link}`,
    comment: { text: n.text, author: authorJson(n.author) } };
}

const unread = u => u.notifications.filter(n => !n.read).length;
const allArticles = () => [...channels.values()].flatMap(c => [...c.articles.values()]);

// ---------------------------------------------------------------- socket pushes

const emitTo = (sockets, event, payload) => { const s = JSON.stringify(payload); sockets.forEach(k => k.emit(event, s)); };
const audience = u => new Set([...(watchers.get(u.login) || []), ...u.sockets]);

// the full profile (devices, presence) and its information go to the user's own sockets and watchers
function pushProfile(u, withInfo) {
  emitTo(audience(u), 'update', { type: 'profile', ...profileJson(u) });
  if (withInfo) emitTo(audience(u), 'update', infoJson(u));
}

const pushCount = u => emitTo(u.sockets, 'update', { type: 'notificationsCount', count: unread(u) });

// Delivers to one device: at once when it is live (a message needs the client's ack, else it goes
// back to the queue), otherwise into its queue, which requestData flushes.
function send(device, event, payload) {
  const data = JSON.stringify(payload);
  const queue = () => device.queue.push({ event, data, time: now() });
  const socket = device.socket;
  if (!socket) return queue();
  if (event === 'message') socket.timeout(10000).emit(event, data, err => { if (err) queue(); });
  else socket.emit(event, data);
}

function watch(socket, login) {
  const u = user(login);
  if (!u) return null;
  if (!watchers.has(u.login)) watchers.set(u.login, new Set());
  watchers.get(u.login).add(socket);
  socket.data.watching.add(u.login);
  return u;
}

function sendProfileTo(socket, u) {
  socket.emit('update', JSON.stringify({ type: 'profile', ...profileJson(u) }));
  socket.emit('update', JSON.stringify(infoJson(u)));
}

// ---------------------------------------------------------------- accounts and sessions

function parseDevice(text) {
  try { const d = JSON.parse(text); return d && typeof d === 'object' ? d : {}; } catch (e) { return {}; }
}

// A new session for the device that signs in; the same device key replaces its earlier session.
function openSession(u, deviceText) {
  const d = parseDevice(deviceText);
  const token = hex(24);
  const pub = typeof d.key === 'string' && d.key ? d.key : `session-${token}`;
  for (const s of sessions.values()) if (s.login === u.login && s.pub === pub) closeSession(s, false);
  if (!u.devices.has(pub)) u.devices.set(pub, { pub, messageKey: null, messageKeySign: '', messageKeyDate: 0, socket: null, queue: [], seen: new Set() });
  sessions.set(token, { token, login: u.login, pub, platform: String(d.platform || 'android'), model: String(d.model || ''),
    manufacturer: String(d.manufacturer || ''), os: String(d.os || ''), accessed: now(), push: null });
  return { success: true, token, user: profileJson(u) };
}

// Ends a session; with dropDevice its device and message key go too. Its connections are cut (the
// Java client never answers a WebSocket close frame, so a plain close would reach it only at its ping
// timeout), so a reconnect subscribes again and is answered "logout".
function closeSession(s, dropDevice) {
  sessions.delete(s.token);
  const u = user(s.login);
  for (const socket of u.sockets) if (socket.data.token === s.token) socket.conn.transport.socket.terminate();
  if (dropDevice) u.devices.delete(s.pub);
}

function register(p) {
  const login = String(p.login || '').toLowerCase().trim();
  if (users.has(login)) return { success: false, available: false };
  if (!LOGIN.test(login) || String(p.password || '').length < 8) return { success: false };
  const salt = hex(16);
  const u = { login, salt, hash: hashPassword(String(p.password), salt), name: '', about: '', photo: 'up/user.png',
    lastSeen: now(), infoTs: now(), devices: new Map(), sockets: new Set(), notifications: [], backup: null };
  users.set(login, u);
  return openSession(u, p.device);
}

function signIn(p) {
  const u = user(p.login);
  if (!u) return { success: false };
  const given = Buffer.from(hashPassword(String(p.password || ''), u.salt), 'hex');
  if (!crypto.timingSafeEqual(given, Buffer.from(u.hash, 'hex'))) return { success: false };
  return openSession(u, p.device);
}

// ---------------------------------------------------------------- channels, articles, comments

function saveUpload(file, folder) {
  const name = `${folder}/${hex(8)}.${extension(file.filename, 'jpg')}`;
  uploads.set(name, { type: TYPES[extension(name)] || 'application/octet-stream', data: file.data });
  return name;
}

function findArticle(scoped) {
  const m = /^@([^/]+)\/(.+)$/.exec(scoped);
  const c = m && channelByUrl(m[1]);
  return c && c.articles.get(m[2]);
}

function addComment(u, a, p) {
  const text = String(p.text || '').trim();
  const reply = parseInt(p.reply, 10) || 0;
  const parent = reply && a.comments.find(k => k.id === reply);
  if (!text || (reply && !parent)) return { success: false };
  const comment = { id: nextCommentId++, author: u.login, text, date: now(), reply };
  a.comments.push(comment);
  comments.set(comment.id, { article: a, comment });
  // "comment" to the author of the replied-to comment, or to the channel's owner for a top-level one;
  // "mention" to each other @login named in the text
  const notified = new Set([u.login]);
  const notify = (type, login) => {
    const target = user(login);
    if (!target || notified.has(target.login)) return;
    notified.add(target.login);
    target.notifications.unshift({ type, article: a, text, author: u.login, read: false });
    pushCount(target);
  };
  notify('comment', parent ? parent.author : a.channel.owner);
  for (const m of text.matchAll(/@([a-z0-9_]{5,32})/gi)) notify('mention', m[1]);
  return { success: true, id: comment.id };
}

// The server's side of the external article editor (the app opens it in a browser): the one call
// that creates an article. POST /api/editor/article with the caller's token (param or x-token),
// `channel` (the url of a channel the caller owns), `title`, optional `link` ([A-Za-z0-9_-]+, made
// from the title when absent), `description`, `image` (an uploads path) and `html`, a JSON string
// {"map":[block ids in order],"data":{id:block}} whose blocks are p/h1/h4 {content}, img {src, alt},
// video {content: YouTube id}, or img/video with "gallery":true and src an array of paths.
// Answers {success, link: "@channel/link"}.
function createArticle(u, p) {
  const c = channelByUrl(String(p.channel || ''));
  const title = String(p.title || '').trim();
  let html;
  try { html = JSON.parse(p.html || '{"map":[],"data":{}}'); } catch (e) { return { success: false, information: 'html' }; }
  const blocksOk = html && Array.isArray(html.map) && html.data && typeof html.data === 'object' &&
    html.map.every(id => html.data[id] && ['p', 'h1', 'h4', 'img', 'video'].includes(html.data[id].type));
  if (!c || c.owner !== u.login) return { success: false, information: 'channel' };
  if (!title || !blocksOk) return { success: false, information: 'content' };
  let link = String(p.link || title.toLowerCase().replace(/[^a-z0-9]+/g, '-').replace(/^-+|-+$/g, '') || 'article');
  if (!/^[A-Za-z0-9_-]+$/.test(link)) return { success: false, information: 'link' };
  if (c.articles.has(link)) link += `-${nextArticle}`;
  c.articles.set(link, { link, channel: c, title, description: String(p.description || ''), image: String(p.image || ''),
    html, date: now(), order: nextArticle++, views: 0, comments: [] });
  return { success: true, link: `@${c.url}/${link}` };
}

// ---------------------------------------------------------------- HTTP API

const UNAUTHORIZED = { success: false, error: 'unauthorized' };
const byNewest = (a, b) => b.date - a.date || b.order - a.order;

function api(method, route, p, u, s, file, host) {
  let m;
  switch (route) {
    case 'security/auth/register': case 'auth/register': return register(p);
    case 'security/auth': case 'auth': return signIn(p);
    case 'storage': {
      if (!file) return { success: false };
      const id = `${hex(16)}-${extension(file.filename, 'bin')}-0-${file.data.length}`;
      storage.set(id, file.data);
      return { success: true, fileId: id, src: id, url: `https://${host}/storage/${id}` };
    }
    case 'cloud': {
      // sent without credentials: the owner is named by the file, <login>.local.data
      const owner = u || user(String(file && file.filename || '').replace(/\.local\.data$/, ''));
      if (!owner || !file) return { success: false };
      owner.backup = { date: now(), data: file.data.toString('utf8') };
      return { success: true };
    }
  }
  if ((m = /^auth\/([^/]+)$/.exec(route))) return { available: LOGIN.test(m[1]) && !users.has(m[1]) };
  if (!u) return UNAUTHORIZED;

  switch (route) {
    case 'security/auth/logout':
      closeSession(s, true);
      pushProfile(u);
      return { success: true };
    case 'security/password':
      if (hashPassword(String(p.old || ''), u.salt) !== u.hash || String(p.new || '').length < 8) return { success: false };
      u.salt = hex(16);
      u.hash = hashPassword(String(p.new), u.salt);
      return { success: true };
    case 'security/sessions':
      if (method === 'DELETE') {
        [...sessions.values()].filter(o => o.login === u.login && o !== s).forEach(o => closeSession(o, true));
        pushProfile(u);
        return { success: true };
      }
      return { success: true, sessions: [...sessions.values()].filter(o => o.login === u.login).map(o => ({
        platform: o.platform, model: o.model, manufacturer: o.manufacturer, os: o.os, accessed: o.accessed, isCurrent: o === s })) };
    case 'settings/profile':
      u.name = String(p.name || '').trim();
      u.about = String(p.about || '').trim();
      u.infoTs = Math.max(now(), u.infoTs + 1);
      pushProfile(u, true);
      return { success: true };
    case 'settings/photo':
      if (!file) return { success: false };
      u.photo = saveUpload(file, 'p');
      pushProfile(u);
      return { success: true, url: u.photo };
    case 'settings/subscriptions':
      return { success: true, subscriptions: [...channels.values()].filter(c => c.subscribers.has(u.login)).map(c => channelJson(c, u)) };
    case 'search': {
      const q = String(p.query || '').toLowerCase().trim();
      if (!q) return { success: true, profiles: [], channels: [] };
      return { success: true,
        profiles: [...users.values()].filter(o => o.login.includes(q) || o.name.toLowerCase().includes(q)).slice(0, 30).map(o => profileJson(o, false)),
        channels: [...channels.values()].filter(c => c.url.includes(q) || c.title.toLowerCase().includes(q)).slice(0, 30).map(c => channelJson(c, u)) };
    }
    case 'channel': {
      const url = String(p.url || '').toLowerCase().trim();
      const title = String(p.title || '').trim();
      if (!LOGIN.test(url) || !title || channelByUrl(url)) return { success: false };
      const c = { id: nextChannelId++, url, title, description: '', photo: 'up/channel.png', owner: u.login,
        subscribers: new Set([u.login]), articles: new Map() };
      channels.set(c.id, c);
      return { success: true, id: c.id };
    }
    case 'feed':
      return { success: true, articles: allArticles().filter(a => a.channel.subscribers.has(u.login)).sort(byNewest).slice(0, 100).map(a => articleJson(a, u, true)) };
    case 'discover':
      return { success: true,
        articles: allArticles().sort((a, b) => b.views + b.comments.length - a.views - a.comments.length || byNewest(a, b)).slice(0, 20).map(a => articleJson(a, u, true)),
        channels: [...channels.values()].sort((a, b) => b.subscribers.size - a.subscribers.size || b.id - a.id).slice(0, 20).map(c => channelJson(c, u)) };
    case 'notifications': {
      const result = { success: true, unread: unread(u), notifications: u.notifications.map(notificationJson) };
      if (p.read === '1') { u.notifications.forEach(n => { n.read = true; }); pushCount(u); }
      return result;
    }
    case 'article/comments/delete': {
      const found = comments.get(parseInt(p.id, 10));
      if (!found || (found.comment.author !== u.login && found.article.channel.owner !== u.login)) return { success: false };
      const list = found.article.comments;
      list.splice(list.indexOf(found.comment), 1);
      comments.delete(found.comment.id);
      return { success: true };
    }
    case 'cloud/information': return { success: !!u.backup };
    case 'cloud/get': return u.backup ? { date: u.backup.date, data: u.backup.data } : { status: 'error' };
    case 'editor/article': return createArticle(u, p);
  }

  if ((m = /^channel\/v2\/([^/]+)$/.exec(route))) {
    const c = p.byId === '1' ? channels.get(parseInt(m[1], 10)) : channelByUrl(m[1]);
    if (!c) return { success: false };
    return { success: true, channel: channelJson(c, u), articles: [...c.articles.values()].sort(byNewest).map(a => articleJson(a, u, false)) };
  }
  if ((m = /^channel\/([^/]+)(?:\/(subscription|upload))?$/.exec(route))) {
    const c = channelByUrl(m[1]);
    if (!c) return { success: false, information: 'channel' };
    if (m[2] === 'subscription') {
      if (c.subscribers.has(u.login)) c.subscribers.delete(u.login); else c.subscribers.add(u.login);
      return { success: true, subscription: c.subscribers.has(u.login) };
    }
    if (c.owner !== u.login) return { success: false, information: 'owner' };
    if (m[2] === 'upload') {
      if (!file) return { success: false };
      c.photo = saveUpload(file, 'c');
      return { success: true, url: c.photo };
    }
    const url = String(p.url || c.url).toLowerCase().trim();
    const title = String(p.title || '').trim();
    if (!LOGIN.test(url) || (url !== c.url && channelByUrl(url))) return { success: false, information: 'link' };
    if (!title) return { success: false, information: 'title' };
    Object.assign(c, { url, title, description: String(p.description || '').trim() });
    return { success: true };
  }
  if ((m = /^article\/comments\/(@.+)$/.exec(route))) {
    const a = findArticle(m[1]);
    return a ? addComment(u, a, p) : { success: false };
  }
  if ((m = /^article\/(@.+)$/.exec(route))) {
    const a = findArticle(m[1]);
    if (!a) return { success: false };
    a.views++;
    return { success: true, channel: channelJson(a.channel, u), article: articleJson(a, u, false),
      comments: a.comments.map(k => ({ id: k.id, author: authorJson(k.author), text: k.text, date: k.date, reply: k.reply })) };
  }
  return null;
}

// Reads the query, then a form or multipart body: a repeated key keeps its last value, and the first
// file part is taken whatever its name.
function readRequest(req, url, done) {
  const p = {};
  for (const [k, v] of url.searchParams) p[k] = v;
  const type = req.headers['content-type'] || '';
  if (type.startsWith('multipart/form-data')) {
    let file = null;
    const bb = busboy({ headers: req.headers, limits: { fileSize: 64 << 20 } });
    bb.on('field', (k, v) => { p[k] = v; });
    bb.on('file', (name, stream, info) => {
      const chunks = [];
      stream.on('data', c => chunks.push(c));
      stream.on('end', () => { if (!file) file = { filename: info.filename, type: info.mimeType, data: Buffer.concat(chunks) }; });
    });
    bb.on('close', () => done(p, file));
    bb.on('error', () => done(p, null));
    return req.pipe(bb);
  }
  const chunks = [];
  req.on('data', c => chunks.push(c));
  req.on('end', () => {
    for (const [k, v] of new URLSearchParams(Buffer.concat(chunks).toString('utf8'))) p[k] = v;
    done(p, null);
  });
}

function handle(req, res) {
  const url = new URL(req.url, 'https://localhost');
  const host = (req.headers.host || 'messenger.example').replace(/:443$/, '');
  const reply = (status, body, type = 'application/json; charset=utf-8') => {
    log(req.method, host + url.pathname, status);
    res.writeHead(status, { 'content-type': type });
    res.end(typeof body === 'string' || Buffer.isBuffer(body) ? body : JSON.stringify(body));
  };
  let name = url.pathname;
  try { name = decodeURIComponent(name); } catch (e) { /* kept as sent */ }
  if (req.method === 'GET' && name.startsWith('/storage/')) {
    const data = storage.get(name.slice(9));
    return data ? reply(200, data, 'application/octet-stream') : reply(404, { error: 'not found' });
  }
  if (req.method === 'GET' && name.startsWith('/uploads/')) {
    name = name.slice(9);
    const item = uploads.get(name) || (name.startsWith('up/') && { type: 'image/png', data: PLACEHOLDER });
    return item ? reply(200, item.data, item.type) : reply(404, { error: 'not found' });
  }
  if (!name.startsWith('/api/')) return reply(404, { error: 'not found' });
  readRequest(req, url, (p, file) => {
    const s = sessions.get(req.headers['x-token'] || p.token);
    if (s) s.accessed = now();
    let body;
    try {
      body = api(req.method, name.slice(5).replace(/\/+$/, ''), p, s && user(s.login), s, file, host);
    } catch (e) {
      log('error', e.stack);
      return reply(500, { error: 'server' });
    }
    reply(body ? 200 : 404, body || { error: 'not found' });
  });
}

// ---------------------------------------------------------------- socket.io

function relayStatus(reporter, d) {
  const author = user(d.to);
  // a status about one's own message comes only from a copy one's own device could not read
  if (!author || author.login === reporter || !d.id || d.status === undefined) return;
  const key = `${author.login}|${d.id}|${reporter}`;
  const good = { readed: 4, delivered: 3 }[d.status] || 0;
  // a device that could not keep the message gets it again when its author resends it
  if (d.status === 'broken') for (const device of user(reporter).devices.values()) device.seen.forEach(v => v.startsWith(`${d.id}|`) && device.seen.delete(v));
  const best = statuses.get(key) || 0;
  // once delivered or read, a later "broken" (a junk copy) must not flip the author's message
  if (!good && best) return;
  statuses.set(key, Math.max(best, good));
  for (const device of author.devices.values()) send(device, 'update', { type: 'delivery', id: d.id, status: d.status, from: reporter });
}

// Relays a chat message to each target device, once per device and version of the message.
function relayMessage(socket, m) {
  const from = user(socket.data.login);
  const to = user(m.to);
  if (!to) return;
  m.from = from.login;
  if (typeof m.signature === 'string') m.signature = { publicKey: socket.data.pub, signature: m.signature };
  let targets = [...to.devices.values()];
  if (m.device) {
    const id = String(m.device).toUpperCase();
    targets = [...targets, ...from.devices.values()].filter(d => sha256(d.pub.replace(/\n/g, '').trim()).slice(0, 32) === id);
  }
  const version = `${m.id}|${m.editedTime || ''}`;
  for (const device of targets) {
    if (device.pub === socket.data.pub || device.seen.has(version)) continue;
    device.seen.add(version);
    send(device, 'message', m);
  }
}

function subscribe(socket, d, ack) {
  const s = sessions.get(d.token);
  if (!s) return ack('logout');
  const u = user(s.login);
  if (BLOCKED.includes(u.login)) return ack('blocked');
  if (!((d.client && +d.client.version) >= MIN_CLIENT_VERSION)) return ack('update');
  const device = u.devices.get(s.pub);
  if (typeof d.key === 'string' && d.key !== device.messageKey) {
    device.messageKey = d.key;
    device.messageKeyDate = now();
  }
  if (typeof d.sign === 'string') device.messageKeySign = d.sign;
  s.accessed = now();
  Object.assign(socket.data, { login: u.login, token: s.token, pub: s.pub,
    list: Array.isArray(d.subscribeList) ? d.subscribeList.map(String) : [] });
  socket.data.list.forEach(login => watch(socket, login));
  u.sockets.add(socket);
  ack('ok');
  pushProfile(u);
}

// After the subscribe ack: the device's queue (messages, then statuses), the profiles and the count.
function requestData(socket) {
  const u = user(socket.data.login);
  const device = u && u.devices.get(socket.data.pub);
  if (!device) return;
  device.socket = socket;
  const queued = device.queue.filter(q => now() - q.time < KEY_LIFE);
  device.queue = [];
  for (const q of [...queued.filter(x => x.event === 'message'), ...queued.filter(x => x.event !== 'message')]) send(device, q.event, JSON.parse(q.data));
  sendProfileTo(socket, u);
  socket.data.list.forEach(login => { const o = user(login); if (o) sendProfileTo(socket, o); });
  socket.emit('update', JSON.stringify({ type: 'notificationsCount', count: unread(u) }));
}

function connection(socket) {
  socket.data.watching = new Set();
  log('socket connect', socket.id);
  const on = (event, fn) => socket.on(event, (...args) => {
    const ack = typeof args[args.length - 1] === 'function' ? args.pop() : () => {};
    let d = args[0];
    if (typeof d === 'string' && event !== 'pushSubscribe') try { d = JSON.parse(d); } catch (e) { d = null; }
    log('socket', event, socket.data.login || '-', d && d.type === 'delivery' ? 'delivery' : '');
    if (event !== 'subscribe' && !socket.data.login) return;
    try { fn(d && typeof d === 'object' ? d : { value: d }, ack); } catch (e) { log('error', e.stack); }
  });
  on('subscribe', (d, ack) => subscribe(socket, d, ack));
  on('requestData', () => requestData(socket));
  on('message', (d, ack) => {
    if (d.type === 'delivery') return relayStatus(socket.data.login, d);
    ack('ok');
    relayMessage(socket, d);
  });
  on('statusOfMessage', (d, ack) => { ack('ok'); relayStatus(socket.data.login, d); });
  on('requestUpdates', d => { const u = watch(socket, d.login); if (u) sendProfileTo(socket, u); });
  on('typing', d => {
    const peer = user(d.login);
    if (peer) emitTo(peer.sockets, 'update', { type: 'typing', who: socket.data.login });
  });
  on('pushSubscribe', d => { const s = sessions.get(socket.data.token); if (s) s.push = String(d.value); });
  socket.on('disconnect', () => {
    log('socket disconnect', socket.data.login || '-');
    socket.data.watching.forEach(login => watchers.get(login).delete(socket));
    const u = user(socket.data.login);
    if (!u || !u.sockets.delete(socket)) return;
    const device = u.devices.get(socket.data.pub);
    if (device && device.socket === socket) device.socket = null;
    if (!online(u)) u.lastSeen = now();
    pushProfile(u);
  });
}

const server = https.createServer({ key: fs.readFileSync(path.join(TLS_DIR, 'key.pem')), cert: fs.readFileSync(path.join(TLS_DIR, 'cert.pem')) }, handle);
new Server(server, { allowEIO3: true, maxHttpBufferSize: 16e6 }).on('connection', connection);
server.listen(PORT, HOST, () => log(`stubs/server listening on https://${HOST}:${PORT}`));
process.on('SIGTERM', () => process.exit(0));
process.on('SIGINT', () => process.exit(0));
