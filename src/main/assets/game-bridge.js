// Injected into every game page after `window.__selnelor_slot=<slot>;`. Defines
// window.selnelorBridge once per page, so injecting again keeps one bridge and one set of listeners.
(function () {
  if (window.selnelorBridge) return;
  var words = { nick: ['nick', 'isim'], skin: ['skin'], play: ['play', 'oyna', 'başla'] };
  // Last pointer position as fractions of the window.
  var pointer = { x: 0.5, y: 0.5 };

  // Fields by id, name or placeholder; buttons also by their text. Lower-casing 'İ' leaves a
  // combining dot, which is dropped so 'İsim' matches 'isim'.
  function find(selector, kind) {
    var nodes = document.querySelectorAll(selector);
    for (var i = 0; i < nodes.length; i++) {
      var n = nodes[i];
      var text = [n.id, n.getAttribute('name'), n.getAttribute('placeholder'),
        selector === 'input' ? '' : (n.textContent || n.value)].join(' ').toLowerCase().replace(/\u0307/g, '');
      if (words[kind].some(function (w) { return text.indexOf(w) >= 0; })) return n;
    }
    return null;
  }
  function field(kind) { return kind === 'nick' || kind === 'skin' ? find('input', kind) : null; }
  function shown(n) {
    if (!n) return false;
    for (var e = n; e; e = e.parentElement) {
      var style = getComputedStyle(e);
      if (e.hidden || style.display === 'none' || style.visibility === 'hidden') return false;
    }
    return true;
  }
  // As typing would: the native setter, so frameworks see the value, then input and change.
  function fill(n, value) {
    Object.getOwnPropertyDescriptor(HTMLInputElement.prototype, 'value').set.call(n, value);
    n.dispatchEvent(new Event('input', { bubbles: true }));
    n.dispatchEvent(new Event('change', { bubbles: true }));
  }
  function press(key, code, keyCode) {
    var target = document.activeElement || document.body;
    ['keydown', 'keyup'].forEach(function (type) {
      target.dispatchEvent(new KeyboardEvent(type, { key: key, code: code, keyCode: keyCode, which: keyCode, bubbles: true, cancelable: true }));
    });
  }
  function track(x, y) { pointer = { x: x / window.innerWidth, y: y / window.innerHeight }; }
  ['mousemove', 'pointermove', 'mousedown', 'pointerdown'].forEach(function (type) {
    window.addEventListener(type, function (e) { track(e.clientX, e.clientY); }, true);
  });
  ['touchstart', 'touchmove'].forEach(function (type) {
    window.addEventListener(type, function (e) { if (e.touches.length) track(e.touches[0].clientX, e.touches[0].clientY); }, true);
  });

  window.selnelorBridge = {
    read: function () {
      var nick = field('nick'), skin = field('skin');
      return { nick: nick ? nick.value : null, skin: skin ? skin.value : null };
    },
    set: function (name, value) {
      var n = field(name);
      if (n) fill(n, value);
      return { found: !!n };
    },
    sendNickAndPlay: function (nick) {
      var n = field('nick'), play = find('button, input[type=button], input[type=submit], a, [role=button]', 'play');
      if (!n || !play) return false;
      fill(n, nick);
      play.click();
      return true;
    },
    automationPulse: function (macros, jumps) {
      for (var i = 0; i < macros; i++) { press('z', 'KeyZ', 90); press('x', 'KeyX', 88); }
      for (var j = 0; j < jumps; j++) press(' ', 'Space', 32);
      return true;
    },
    // Alive while the menu, and so the nick field, is hidden.
    state: function () { return { alive: !shown(field('nick')), x: pointer.x, y: pointer.y }; },
    follow: function (x, y) {
      var game = document.querySelector('canvas') || document.body;
      var at = { clientX: x * window.innerWidth, clientY: y * window.innerHeight, bubbles: true, cancelable: true };
      game.dispatchEvent(new MouseEvent('mousemove', at));
      game.dispatchEvent(new PointerEvent('pointermove', at));
      return true;
    }
  };
})();
