// Download hook: a click on a link with a download attribute that points at a blob: or data: URL
// is read as base64 and handed to the app's bridge instead of the WebView's own download.
(function () {
  if (window.__sysarixDownloadHook) return;
  window.__sysarixDownloadHook = true;
  document.addEventListener('click', function (event) {
    var link = event.target && event.target.closest ? event.target.closest('a[download]') : null;
    var bridge = window.SysaRixAndroid;
    if (!link || !bridge || !/^(blob|data):/i.test(link.href)) return;
    event.preventDefault();
    var name = link.getAttribute('download') || 'download';
    fetch(link.href).then(function (response) {
      return response.blob();
    }).then(function (blob) {
      var reader = new FileReader();
      reader.onloadend = function () {
        var result = String(reader.result || '');
        bridge.saveBase64File(name, blob.type || 'application/octet-stream', result.substring(result.indexOf(',') + 1));
      };
      reader.onerror = function () { bridge.reportDownloadFailed(); };
      reader.readAsDataURL(blob);
    }).catch(function () {
      bridge.reportDownloadFailed();
    });
  }, true);
})();
