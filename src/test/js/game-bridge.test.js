// Runs the real game-bridge.js asset in small game-like pages on jsdom.
const test = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const path = require('node:path');
const { JSDOM } = require('jsdom');

const script = fs.readFileSync(path.join(__dirname, '../../main/assets/game-bridge.js'), 'utf8');
const MENU = '<div id="menu"><input placeholder="İsim"><input name="skin"><button>OYNA</button></div><canvas></canvas>';

// Injects as onPageFinished does; calls answer JSON, as evaluateJavascript hands it to the app.
function page(body) {
  const dom = new JSDOM(`<body>${body}</body>`, { runScripts: 'outside-only' });
  const w = dom.window;
  w.eval('window.__selnelor_slot=0;' + script);
  w.call = (expression) => JSON.parse(JSON.stringify(w.eval('window.selnelorBridge.' + expression)));
  return w;
}

test('read and set work on the nick and skin fields as typing would', () => {
  const w = page(MENU);
  w.document.querySelector('input').value = 'Kaptan';
  assert.deepStrictEqual(w.call('read()'), { nick: 'Kaptan', skin: '' });
  const heard = [];
  for (const type of ['input', 'change']) w.document.body.addEventListener(type, (e) => heard.push(type + ':' + e.target.value));
  assert.deepStrictEqual(w.call("set('skin', 'ejder')"), { found: true });
  assert.deepStrictEqual(heard, ['input:ejder', 'change:ejder']);
  assert.deepStrictEqual(w.call("set('klan', 'x')"), { found: false });
});

test('sendNickAndPlay fills the nick and presses play, and fails without a nick field', () => {
  const w = page(MENU);
  let played = 0;
  w.document.querySelector('button').addEventListener('click', () => played++);
  assert.strictEqual(w.call('sendNickAndPlay("Ali")'), true);
  assert.strictEqual(w.document.querySelector('input').value, 'Ali');
  assert.strictEqual(played, 1);
  const bare = page('<button id="play">▶</button>');
  assert.strictEqual(bare.call('sendNickAndPlay("Ali")'), false);
  assert.deepStrictEqual(bare.call('read()'), { nick: null, skin: null });
});

test('automationPulse presses Z and X per macro and Space per jump for the page handlers', () => {
  const w = page(MENU);
  const keys = [];
  w.addEventListener('keydown', (e) => keys.push(e.keyCode));
  w.document.addEventListener('keyup', (e) => keys.push(e.key));
  w.call('automationPulse(2, 1)');
  assert.deepStrictEqual(keys, [90, 'z', 88, 'x', 90, 'z', 88, 'x', 32, ' ']);
});

test('state reports alive once the menu hides, and the last pointer as fractions', () => {
  const w = page(MENU);
  assert.strictEqual(w.call('state()').alive, false);
  w.document.getElementById('menu').style.display = 'none';
  w.document.querySelector('canvas').dispatchEvent(new w.MouseEvent('mousemove', { clientX: 256, clientY: 192, bubbles: true }));
  assert.deepStrictEqual(w.call('state()'), { alive: true, x: 0.25, y: 0.25 });
  assert.strictEqual(page('<canvas></canvas>').call('state()').alive, true);
});

test('follow moves the pointer over the game, and injecting again keeps one bridge', () => {
  const w = page(MENU);
  const moves = [];
  for (const type of ['mousemove', 'pointermove']) w.document.querySelector('canvas').addEventListener(type, (e) => moves.push(type + ' ' + e.clientX + ',' + e.clientY));
  const bridge = w.selnelorBridge;
  w.eval('window.__selnelor_slot=0;' + script);
  assert.strictEqual(w.selnelorBridge, bridge);
  w.call('follow(0.5, 0.25)');
  assert.deepStrictEqual(moves, ['mousemove 512,192', 'pointermove 512,192']);
  assert.deepStrictEqual(w.call('state()'), { alive: false, x: 0.5, y: 0.25 });
});
