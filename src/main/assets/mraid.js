// Placeholder MRAID bridge: the state and events the SDK drives (ready, error, state change,
// viewability, open) for creatives that listen through addEventListener.
(function () {
  var listeners = {};
  var state = "loading", viewable = false;
  function fire(event, args) {
    (listeners[event] || []).slice().forEach(function (l) { l.apply(null, args); });
  }
  window.mraid = {
    getVersion: function () { return "2.0"; },
    getState: function () { return state; },
    isViewable: function () { return viewable; },
    addEventListener: function (event, listener) { (listeners[event] = listeners[event] || []).push(listener); },
    removeEventListener: function (event, listener) {
      listeners[event] = (listeners[event] || []).filter(function (l) { return l !== listener; });
    },
    open: function (url) { if (url) { window.location.href = url; } },
    close: function () {},
    onReady: function () { fire("ready", []); },
    onError: function () { fire("error", ["error", ""]); },
    onStateChange: function (newState) { state = String(newState).toLowerCase(); fire("stateChange", [state]); },
    onViewableChange: function (isViewable) { viewable = isViewable; fire("viewableChange", [isViewable]); }
  };
})();
