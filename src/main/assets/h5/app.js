// The app's bundled web pages (#/faq #/share #/reward #/buy #/orderlist). They call the app through
// window.H5Interface; the app answers data_operator(api, json) with data_result(api, reply) and
// getInstallApps with put_app_list(apps).
var H = window.H5Interface, seq = 0, waiting = {};

function add(parent, tag, text, onclick) {
    var e = document.createElement(tag);
    if (text != null) e.textContent = text;
    if (onclick) e.onclick = onclick;
    return parent.appendChild(e);
}

function row(parent, text, label, onclick) {
    var r = add(parent, 'div');
    r.className = 'row';
    add(r, 'span', text);
    if (label) add(r, 'button', label, onclick);
    return r;
}

// One request per api at a time: the app keeps one context per api.
function ask(api, params, done) {
    params = params || {};
    params.context = api + '-' + (++seq);
    waiting[api] = done;
    H.data_operator(api, JSON.stringify(params));
}

function data_result(api, reply) {
    var done = waiting[api];
    if (done) done(reply);
}

function put_app_list(apps) {
    var box = document.getElementById('apps');
    if (!box) return;
    box.textContent = '';
    apps.forEach(function (a) {
        row(box, a.appName, 'Open', function () {
            if (!H.openApplication(a.appPackageName, '')) H.showMessage('Cannot open ' + a.appName);
        });
    });
}

function section(p, title) {
    add(p, 'h3', title);
    return add(p, 'div');
}

function plansText(list) {
    return (list || []).map(function (x) { return (x.type == 2 ? 'Premium' : 'Standard') + ' until ' + x.end_time; }).join(', ');
}

var pages = {
    faq: function (p) {
        add(p, 'p', 'Version ' + H.getApplicationVersion() + ' (' + H.getApplicationLanguage() + ')');
        var q = section(p, 'Questions');
        add(q, 'p', 'Cannot connect? Choose another node, or try again after a minute.');
        add(q, 'p', 'Time left? See your plans on the account screen; buy more under Shop.');
        var c = section(p, 'Help');
        row(c, 'Customer service', 'Contact', function () { H.openCustomer(); });
        var home = H.getHomePage();
        if (home) {
            row(c, home, 'Website', function () { H.openURLInDefaultBrowser(home); });
            row(c, 'Recommended', 'Open', function () { H.openPopularAppsURLInDefaultBrowser(home); });
        }
        section(p, 'Apps on this device').id = 'apps';
        H.getInstallApps(false);
    },
    share: function (p) {
        var s = JSON.parse(H.getShareInformation());
        add(p, 'p', 'Invite friends: each visit of your link counts. Visits so far: ' + s.share_count);
        row(p, s.link, 'Copy link', function () { H.copyLink(); });
        row(p, 'Invite code ' + s.username, 'Copy code', function () { H.copyCode(s.username); });
        add(p, 'button', 'Share picture with QR code', function () { H.shareImage(); });
    },
    reward: function (p) {
        var pts = add(p, 'p', 'Points: ' + H.getUserPoints());
        var ex = section(p, 'Exchange points'), hist = section(p, 'Points history');
        function loadHistory() {
            ask('user_get_points_histroy', {}, function (r) {
                hist.textContent = '';
                r.list.forEach(function (h) { row(hist, new Date(h.time * 1000).toLocaleString() + '  ' + h.reason + '  ' + h.points); });
            });
        }
        ask('user_get_exchange_plans', {}, function (r) {
            r.list.forEach(function (e) {
                row(ex, e.name + ' - ' + e.points + ' points', 'Exchange', function () {
                    ask('user_points_exchange', {pid: e.pid}, function (x) {
                        pts.textContent = 'Points: ' + x.points;
                        H.showMessage('Plans: ' + plansText(x.plan));
                        loadHistory();
                    });
                });
            });
        });
        loadHistory();
        var cp = section(p, 'Coupons'), key = add(cp, 'input'), mine = add(cp, 'div');
        key.placeholder = 'Coupon code';
        add(cp, 'button', 'Check', function () {
            ask('user_query_coupon_detail', {key: key.value}, function (c) {
                H.showMessage(c.key + ': ' + c.days + ' days' + (c.used == '1' ? ' (used)' : ''));
            });
        });
        add(cp, 'button', 'Redeem', function () {
            ask('user_coupon_exchange', {user: H.getUserName(), key: key.value, step: '1'}, function (c) {
                H.showMessage('Redeemed ' + c.key + '. Plans: ' + plansText(c.plan));
                H.doRefreshUser('reward');
            });
        });
        ask('user_get_coupons', {}, function (r) {
            r.list.forEach(function (c) {
                row(mine, c.key + '  ' + c.days + ' days' + (c.used == '1' ? ' (used)' : ''), 'Use', function () { key.value = c.key; });
            });
        });
    },
    buy: function (p) {
        var client = JSON.parse(H.getClientParams());
        add(p, 'p', 'Account: ' + H.getUserName());
        ask('user_get_plans', {currency: 'USD'}, function (r) {
            r.list.forEach(function (pl) {
                row(p, pl.name + '  ' + pl.price + ' ' + pl.currency, 'Buy', function () {
                    // pay_type 4: the app pays through Google Play and reports the outcome itself.
                    ask('user_pay', {currency: pl.currency, pay_count: '1', plan_id: String(pl.plan_id), pay_type: '4', client: client.client});
                });
            });
        });
    },
    orderlist: function (p) {
        ask('user_order_history', {}, function (r) {
            if (!r.list.length) add(p, 'p', 'No orders yet.');
            r.list.forEach(function (o) {
                var line = row(p, o.order_id + '  ' + o.name + '  ' + o.amount + ' ' + o.currency + '  ' + (o.status == '1' ? 'paid' : 'unpaid'), 'Check', function () {
                    ask('user_query_pay_result', {order_id: o.order_id}, function (x) {
                        line.firstChild.textContent = x.order_id + '  ' + x.name + '  ' + (x.status == '1' ? 'paid' : 'unpaid');
                    });
                });
            });
        });
    }
};

function route() {
    var name = location.hash.replace('#/', ''), app = document.getElementById('app');
    if (!pages[name]) name = 'faq';
    app.textContent = '';
    document.getElementById('title').textContent = name;
    document.getElementById('user').textContent = H.getUserName();
    pages[name](app);
}

document.getElementById('back').onclick = function () {
    if (history.length > 1) H.goBack(); else H.closeTab();
};
window.onhashchange = route;
route();
