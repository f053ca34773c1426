-- A short Corona app's main.lua: it plays a Kaltura entry, a YouTube video and a live stream in
-- turn, and prints each event that the plug-ins send.
local bongoplayer = require "plugin.bongoplayer"
local livestreamer = require "plugin.livestreamer"

local function printEvent( event )
	for key, value in pairs( event ) do
		if key ~= "name" then
			print( event.name .. ": " .. key .. " = " .. value )
		end
	end
end
-- init adds the listener to Runtime for the plug-in's events.
bongoplayer.init( printEvent )
livestreamer.init( printEvent )

-- Each close fades the player out, then sends video_stopped.
bongoplayer.show( "1_abcd1234", "A Kaltura entry" )
bongoplayer.close()

timer.performWithDelay( 1000, function()
	bongoplayer.show_yt( "M7lc1UVf-VE", "A YouTube video" )
	bongoplayer.close()
end )

-- A stream that has not started playing after 30 s is closed with an error event.
timer.performWithDelay( 2000, function()
	livestreamer.show( "https://stream.example/live/playlist.m3u8" )
end )
