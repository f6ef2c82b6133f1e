/*
 * Holds a player's game statistics as doubles, built either empty or from a map parsed by Jackson.
 * resetForNewGame zeroes only the per-game values, so totals such as totalKills, deaths and
 * roundsPlayed carry over between games.
 */
package com.quarino.battlebow;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.Map;

public class Stats
{
	public double kills = 0;
	public double totalKills = 0;
	public double timePlayed = 0;
	public double deaths = 0;
	public double roundsPlayed = 0;
	public double totalWaves = 0;
	public double accuracy = 0;
	public double totalShotsFired = 0;
	public double totalShotsHit = 0;
	
	public double timeMapPlayed = 0;
	public double mapWaves = 0;
	public double levelGains = 0;
	public double demonlordKills = 0;
	public double questsFinished = 0;
	
	public Stats()
	{
		
	}
	/**
	 * Jackson passes the JSON object in as a Map. Every key must be present and hold a Double: a
	 * missing key unboxes null and throws a NullPointerException, and a whole number parsed as an
	 * Integer fails the cast.
	 */
	@JsonCreator
    public Stats(Map dict) 
    {
		kills 			= (Double) dict.get("kills");
		totalKills 		= (Double) dict.get("totalKills");
		timePlayed 		= (Double) dict.get("timePlayed");
		deaths 			= (Double) dict.get("deaths");
		roundsPlayed 		= (Double) dict.get("roundsPlayed");
		totalWaves 		= (Double) dict.get("totalWaves");
		accuracy 		= (Double) dict.get("accuracy");
		totalShotsFired 	= (Double) dict.get("totalShotsFired");
		totalShotsHit 	= (Double) dict.get("totalShotsHit");
		
		timeMapPlayed 	= (Double) dict.get("timeMapPlayed");
		mapWaves 		= (Double) dict.get("mapWaves");
		levelGains 		= (Double) dict.get("levelGains");
		demonlordKills 	= (Double) dict.get("demonlordKills");
		questsFinished 	= (Double) dict.get("questsFinished");
    }   
	public static Stats node()
	{
		return new Stats();
	}
	public void resetForNewGame()
    {
    	kills = 0;   	
    	timeMapPlayed = 0;
    	mapWaves = 0;
    	accuracy = 0;
    }

}
