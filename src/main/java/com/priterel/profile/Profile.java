/*
 * A bean that is equal and hashed by id alone but sorted by creationTime. So compareTo can return
 * 0 for two profiles that are not equal, and a sorted set would keep only one of them.
 */
package com.priterel.profile;

/**
 * A reader's profile: its own books and words in one language. Equal by id, sorted by creation
 * time.
 */
public class Profile implements Comparable<Profile> {
	private String id;
	private String name;
	private String lanCode;
	/**
	 * Defaults to the construction time in milliseconds. setCreationTime replaces it when a stored
	 * profile is loaded.
	 */
	private long creationTime = System.currentTimeMillis();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLanCode() {
		return lanCode;
	}

	public void setLanCode(String lanCode) {
		this.lanCode = lanCode;
	}

	public long getCreationTime() {
		return creationTime;
	}

	public void setCreationTime(long creationTime) {
		this.creationTime = creationTime;
	}

	@Override
	public int compareTo(Profile o) {
		// Compares explicitly rather than subtracting, because a long difference cast to int could
		// overflow and flip its sign.
		return creationTime < o.creationTime ? -1 : (creationTime == o.creationTime ? 0 : 1);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Profile)) {
			return false;
		}
		String other = ((Profile) o).id;
		return id == null ? other == null : id.equals(other);
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}
}
