package com.velvaro.BorderlandsTPS;

// Lets the movie preparation thread report a movie that cannot be played
public interface MovieUpdateMessage
{
	void MovieError();
}
