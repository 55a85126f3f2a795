/* Shared by every launcher page: the calls into window.java (set by the launcher before it
   triggers 'init'), the window header, and the functions the launcher runs on any page. */
var PAGE = decodeURIComponent((/[?&]page=([^&]*)/.exec(location.search) || [0, ''])[1]);

/* java.action always takes the page, the id and 8 parameters; unused ones are null. */
function send(id, a) {
	function p(i) { return a[i] == null ? null : String(a[i]); }
	java.action(PAGE, id, p(0), p(1), p(2), p(3), p(4), p(5), p(6), p(7));
}
function act(id) { send(id, [].slice.call(arguments, 1)); }

/* Same mapping as IdGenerator.htmlId. */
function hid(id) { return String(id).replace(/[^-a-zA-Z0-9_]/g, '-'); }

/* Value of a field: checkboxes give 'true' or 'false'. */
function val(s) { var f = $(s); return f.is(':checkbox') ? String(f.prop('checked')) : f.val(); }

function fit() {
	var b = $('body');
	java.resize(Math.ceil(b.outerWidth(true)), Math.ceil(b.outerHeight(true)), true);
}

function showAccount(mail, loggedIn) {
	$('#account').html(loggedIn ? '<span></span> <a data-act="logout">Log out</a>'
			: '<a data-act="login-page">Log in</a> <a data-act="register-page">Register</a>').find('span').text(mail);
}

/* Text may hold <br/>; web addresses become links. The feedback notification (its text is
   the 'Notifications.Feedback' message) gets the yes/no answers of notification('feedback', like). */
function showMessage(text, css) {
	var t = $('#messagePane').attr('class', css).show().find('.text').empty(),
		k = java.getMessage('Notifications.Feedback').split(/\{\d+\}/), e = k[k.length - 1];
	$.each(String(text).split(/(<br\/>|https?:\/\/[^\s<]+)/), function (i, s) {
		t.append(s == '<br/>' ? '<br>' : /^https?:\/\//.test(s) ? $('<a>').attr('href', s).text(s) : document.createTextNode(s));
	});
	$('#messagePane .feedback').toggle(text.indexOf(k[0]) == 0 && text.slice(text.length - e.length) == e);
	fit();
}
function hideMessagePane() { $('#messagePane').hide(); fit(); }

/* (message[, fraction]) or (message, animationDuration[, fraction]); 1 ends it. */
function showGlobalProgress(msg, a, b) {
	var f = arguments.length > 2 ? b : (a >= 0 && a <= 1 ? a : undefined), g = $('#globalProgress');
	g.toggle(!(f >= 1)).find('.text').text(msg);
	g.find('.bar div').css('width', (f >= 0 ? f * 100 : 100) + '%');
	fit();
}

function showProxyLogin(host, port, realm, scheme) {
	var d = $('#proxyLogin').show();
	d.data('id', host + ':' + port + '&' + (realm == host ? '' : realm));
	d.find('.text').text(host + ':' + port + (realm ? ' (' + realm + ')' : '') + ' ' + scheme);
	fit();
}
function proxyLogin(ok) {
	var d = $('#proxyLogin').hide();
	ok ? act('authenticateToProxy', $('#proxyUser').val(), $('#proxyPassword').val(), d.data('id')) : act('closeProxyLogin', d.data('id'));
}

function showLoadingSpinner() { $('#spinner').show(); fit(); }
function hideLoadingSpinner() { $('#spinner').hide(); fit(); }
function showSocialLoadingSpinner(service) { showLoadingSpinner(); }
function hideSocialLoadingSpinner() { hideLoadingSpinner(); }
function setUIEnabled(on) { $('input, button, textarea, select').prop('disabled', !on); }

/* Answer of a file or directory chooser; escapePath gives 'null' for no path. */
function setChoosenFile(target, path) { if (path != 'null') $('#' + target).val(path).change(); }

$(window).on('init', function () {
	$('body').prepend('<div id="header"><span id="account"></span><span class="menu">'
			+ '<a data-act="create">Add profile</a> <a data-act="settings">Settings</a> <a data-act="proxy-settings">Proxy</a> '
			+ '<a data-act="report">Report a problem</a> <a data-act="browse" data-args="support">Support</a> '
			+ '<a data-act="uninstall-launcher">Uninstall</a> <a class="debug-only" data-act="debug">Debug</a> <a data-act="quit">Quit</a></span>'
			+ '<a class="close" data-act="close">&times;</a></div>'
			+ '<div id="messagePane"><a class="close" data-act="closeMessagePane">&times;</a><span class="text"></span>'
			+ '<span class="feedback"> <a data-act="notification" data-args="feedback,true">Yes</a> <a data-act="notification" data-args="feedback,false">No</a></span></div>'
			+ '<div id="globalProgress"><span class="text"></span><div class="bar"><div></div></div></div><div id="spinner">...</div>'
			+ '<div id="proxyLogin"><p class="text"></p><input id="proxyUser" placeholder="User"> <input id="proxyPassword" type="password" placeholder="Password"> '
			+ '<button onclick="proxyLogin(true)">Log in</button> <button onclick="proxyLogin(false)">Cancel</button></div>');
	setTimeout(fit, 0); // after the launcher's own page init has filled the page
});

/* data-act="id" sends that action; data-args lists its parameters, '#field' standing for the field's value. */
$(document).on('click', '[data-act]', function (e) {
	var a = $(this).attr('data-args');
	e.preventDefault();
	send($(this).attr('data-act'), a ? a.split(',').map(function (s) { return s.charAt(0) == '#' ? val(s) : s; }) : []);
}).on('click', 'a[href]', function (e) {
	e.preventDefault();
	act('open-external-link', this.href);
});

/* The window has no frame: dragging the header moves it. */
$(document).on('mousedown', '#header', function (e) {
	var x = e.screenX, y = e.screenY;
	$(document).on('mousemove.drag', function (m) {
		java.move(m.screenX - x, m.screenY - y);
		x = m.screenX;
		y = m.screenY;
	}).one('mouseup', function () { $(document).off('mousemove.drag'); });
});
