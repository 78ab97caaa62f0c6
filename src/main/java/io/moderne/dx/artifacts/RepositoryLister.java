package io.moderne.dx.artifacts;

import io.moderne.dx.types.Repository;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * Lists the repositories named in a plain text file, one a line as {@code origin,path,branch}.
 */
public class RepositoryLister {
    private final Path repositoryFile;

    public RepositoryLister(Path repositoryFile) {
        this.repositoryFile = repositoryFile;
    }

    /**
     * Reads the file afresh on every call, so a change to it shows at the next call.
     */
    public List<Repository> describedRepositories() {
        try {
            return Files.readAllLines(repositoryFile).stream()
                    .filter(line -> !line.isBlank())
                    .map(line -> line.split(",", 3))
                    .map(fields -> new Repository(fields[0], fields[1], fields[2]))
                    .toList();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
