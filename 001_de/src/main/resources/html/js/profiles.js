/* Profile lists of StartPage and StartPageEmpty: #tab0 holds the profiles, #tab1 the packages. */
var PROFILE = '<div class="profile"><span class="icon"></span><b class="name"></b><span class="text"></span>'
		+ '<div class="progress"><div></div></div><ul class="actions">'
		+ '<li><a data-p="install">Install</a></li><li><a data-p="edit">Edit</a></li><li><a data-p="upload">Upload</a></li>'
		+ '<li class="share"><a>Share</a><ul class="channels"><li data-s="browser">Browser</li><li data-s="clipboard">Copy link</li>'
		+ '<li data-s="email">Email</li><li data-s="twitter">Twitter</li><li data-s="facebook">Facebook</li>'
		+ '<li data-s="googleplus">Google+</li><li data-s="linkedin">LinkedIn</li></ul></li>'
		+ '<li><a data-p="publish">Publish</a></li><li><a data-p="update">Update</a></li><li><a data-p="delete">Delete</a></li>'
		+ '<li class="create-desktop-icon"><a data-p="desktop">Desktop icon</a></li></ul></div>';

function markProfileList() { $('.profile').addClass('marked'); }
function removeMarkedProfiles() { $('.profile.marked').remove(); fit(); }
function removeProfile(id) { $('#' + hid(id)).remove(); fit(); }

function showProfile(id, name, text, icon, installed, online, tab, owned, running, busy, updatable, publishable, index) {
	var p = $('#' + id), list = $('#tab' + tab), at = list.children('.profile').eq(index);
	if (!p.length) p = $(PROFILE).attr('id', id);
	at.length ? (at[0] != p[0] && at.before(p)) : list.append(p);
	p.removeClass('marked').toggleClass('running', running).toggleClass('busy', busy);
	p.find('.icon').attr('class', 'icon ' + icon);
	p.find('.name').text(name);
	p.find('.text').text(text.split('<br/>').join('\n'));
	$.each({ install: !installed && owned, edit: installed, upload: !online && owned, publish: publishable, update: updatable, desktop: installed },
			function (k, v) { p.find('[data-p=' + k + ']').parent().toggle(v); });
	p.find('.share').toggle(online);
	p.find('.actions').toggle(id != 'add-profile' && id != 'browse-profiles');
}

function showTab(n) { $('.tab').hide(); $('#tab' + n).show(); fit(); }
function scrollTo(id) { var p = $('#' + id)[0]; if (p) p.scrollIntoView(); }

/* The launcher passes the profile id, not its html id. */
function showProgress(id, f) {
	$('#' + hid(id)).addClass('busy').find('.progress div').css('width', (f >= 0 ? f * 100 : 100) + '%');
}

/* A click on a profile launches it; the add-profile entry opens the add page instead. */
$(document).on('click', '.profile', function () {
	this.id == 'add-profile' ? act('add') : act('launch', this.id);
}).on('click', '.profile [data-p]', function (e) {
	e.stopPropagation();
	act($(this).attr('data-p'), $(this).closest('.profile').attr('id'));
}).on('click', '.profile .share > a', function (e) {
	e.stopPropagation();
	$(this).next().toggle();
	fit();
}).on('click', '.profile [data-s]', function (e) {
	e.stopPropagation();
	act('share', $(this).closest('.profile').attr('id'), $(this).attr('data-s'));
});
