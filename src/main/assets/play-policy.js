// Hides links to the portal paths that PlayPolicy.blocked refuses: the shop, app downloads, plans,
// and the recipe zone's pages other than its start page and its media.
(function () {
  var blocked = /^\/(sklep|apka|aplikacje|upgrade_apk\/)|^\/(plans|package_request)\.php$|\.(apk|aab)$|^\/strefa\/(?!$|index\.php$|assets\/|uploads\/|media\/)/i;
  document.querySelectorAll('a[href]').forEach(function (a) {
    if (a.host === location.host && blocked.test(a.pathname.replace(/\/+/g, '/'))) a.style.display = 'none';
  });
})();
