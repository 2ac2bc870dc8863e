// Shared by the pages that the app loads from its server (base URL file:///android_asset/): the
// functions MainActivity calls through javascript: URLs; the pages call jb.callMe for their actions.
function el(id) { return document.getElementById(id); }
function showTitle() { jb.callMe('title', document.title); }
function doInnerHTML(id, html) {
	var e = el(id);
	if (!e) return;
	e.innerHTML = html;
	var images = e.querySelectorAll('[data-b64]');
	for (var i = 0; i < images.length; i++) jb.callMe('b64', images[i].getAttribute('data-b64'));
}
function setObjectWidth(id, w) { if (el(id)) el(id).style.width = w; }
function showHideDisplay(id, v) { if (el(id)) el(id).style.display = v; }
function moveElement(id, y) { if (el(id)) el(id).style.top = y + 'px'; }
function showBase64Img(id, data) { if (el(id)) el(id).src = data; }
function selectedTab(t) {
	var tabs = document.querySelectorAll('.tab');
	for (var i = 0; i < tabs.length; i++) tabs[i].className = i == t ? 'tab sel' : 'tab';
}
function toggleMenu(m) { showHideDisplay('menu_' + (m == 'menu' ? 'tabs' : 'map'), ''); showHideDisplay('menu_' + (m == 'menu' ? 'map' : 'tabs'), 'none'); }
function editRows() { return [].filter.call(document.querySelectorAll('.erow'), function (r) { return r.style.display != 'none'; }); }
function editAction(action, link) {
	var row = link.parentNode, rows = editRows(), i = rows.indexOf(row);
	if ((action == 'up' && i == 0) || (action == 'dwn' && i == rows.length - 1)) return;
	jb.callMe(action, String(i));
	if (action == 'del') row.style.display = 'none';
}
function swapElements(a, b) {
	var rows = editRows(), x = rows[a].firstChild, y = rows[b].firstChild, t = x.innerHTML;
	x.innerHTML = y.innerHTML;
	y.innerHTML = t;
}
var loop = null, frame = 0, frames = 0, prefix = 'rad';
function showFrame() {
	for (var n = 0; n < frames; n++) showHideDisplay(prefix + '_' + n, n == frame ? '' : 'none');
	jb.callMe(prefix, prefix + '_' + frame);
}
function startLoop(p, n, i) {
	prefix = p; frames = n; frame = i;
	setState(1);
}
function doRadarLoop(n, i) { startLoop('rad', n, i); }
function doInteractiveLoop(n, i) { startLoop('ina', n, i); }
// 0 stops, 1 plays, 2 steps forward, 3 steps back
function setState(n) {
	clearInterval(loop);
	if (n == 1) loop = setInterval(function () { frame = (frame + 1) % frames; showFrame(); }, 800);
	if (n == 2) frame = (frame + 1) % frames;
	if (n == 3) frame = (frame + frames - 1) % frames;
	if (frames > 0) showFrame();
}
function setRadState(n) { setState(n); }
function setInaState(n) { setState(n); }
