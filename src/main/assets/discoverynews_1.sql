CREATE TABLE feeds (_id TEXT PRIMARY KEY, feedName TEXT, iconFile TEXT, fragmentName TEXT, url TEXT, allowPush INTEGER DEFAULT 0, pushEnabled INTEGER DEFAULT 0, lastUpdated INTEGER DEFAULT 0);
CREATE TABLE stories (_id TEXT, feedId TEXT, title TEXT, link TEXT, "desc" TEXT, pubDate TEXT, author TEXT, thumbUrl TEXT, subtitle TEXT, read INTEGER DEFAULT 0, favorite INTEGER DEFAULT 0, position INTEGER, PRIMARY KEY (_id, feedId));
INSERT INTO feeds (_id, feedName, iconFile, fragmentName, url, allowPush) VALUES
('top', 'Top Stories', 'top.png', 'StoriesFragment', 'http://news.example/rss/top.xml', 1),
('all', 'All News', 'all.png', 'StoriesFragment', 'http://news.example/rss/all.xml', 1),
('favorites', 'Favorites', 'favorites.png', 'StoriesFragment', NULL, 0),
('sections', 'Sections', NULL, NULL, NULL, 0),
('adventure', 'Adventure', 'adventure.png', 'StoriesFragment', 'http://news.example/rss/adventure.xml', 1),
('animals', 'Animals', 'animals.png', 'StoriesFragment', 'http://news.example/rss/animals.xml', 1),
('autos', 'Autos', 'autos.png', 'StoriesFragment', 'http://news.example/rss/autos.xml', 1),
('earth', 'Earth', 'earth.png', 'StoriesFragment', 'http://news.example/rss/earth.xml', 1),
('history', 'History', 'history.png', 'StoriesFragment', 'http://news.example/rss/history.xml', 1),
('human', 'Human', 'human.png', 'StoriesFragment', 'http://news.example/rss/human.xml', 1),
('space', 'Space', 'space.png', 'StoriesFragment', 'http://news.example/rss/space.xml', 1),
('tech', 'Tech', 'tech.png', 'StoriesFragment', 'http://news.example/rss/tech.xml', 1),
('more', 'More', NULL, NULL, NULL, 0),
('videos', 'Videos', 'videos.png', 'VideosFragment', NULL, 0),
('discovernator', 'Discovernator', 'discovernator.png', 'DiscovernatorFragment', 'http://news.example/rss/discovernator.xml', 0),
('settings', 'Settings', 'settings.png', 'SettingsFragment', NULL, 0),
('about', 'About', 'logo.png', 'AboutFragment', NULL, 0);